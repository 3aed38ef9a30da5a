/*
 * Reports spoken feedback as on only when the AccessibilityManager service exists and both
 * accessibility and touch exploration are enabled. A missing service gives null through as?, which
 * reads as off. isAccessibilityEnabled and the Context extension both delegate to isEnabled.
 */
package accessibility

import android.content.Context
import android.view.accessibility.AccessibilityManager

/**
 * Tells whether a spoken-feedback service such as TalkBack is on (touch exploration enabled).
 */
object AccessibilityStateChecker {

    @JvmStatic
    fun isEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        return manager != null && manager.isEnabled && manager.isTouchExplorationEnabled
    }

    @JvmStatic
    fun isAccessibilityEnabled(context: Context): Boolean = isEnabled(context)
}

fun Context.isAccessibilityEnabled(): Boolean = AccessibilityStateChecker.isEnabled(this)
