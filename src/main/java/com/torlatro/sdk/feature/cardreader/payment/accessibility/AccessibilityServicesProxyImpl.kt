/*
 * Reports which accessibility modes a payment may start with. The injected modes provider is
 * called only when the system accessibility manager is enabled and lists at least one enabled
 * service of any feedback type; otherwise the result is an empty list.
 */
package com.torlatro.sdk.feature.cardreader.payment.accessibility

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType

internal class AccessibilityServicesProxyImpl(private val context: Context, private val modes: () -> List<AccessibilityModeType>) : AccessibilityServicesProxy {
    private fun areAccessibilityServicesEnabled(): Boolean {
        val accessibilityManager =
            context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        // Check if there are any enabled accessibility services
        val enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(
            AccessibilityServiceInfo.FEEDBACK_ALL_MASK
        )

        // Both checks must hold, so an enabled manager with no running service still yields no
        // modes.
        return accessibilityManager.isEnabled && enabledServices.isNotEmpty()
    }

    override fun availableInitialAccessibilityModes(): List<AccessibilityModeType> =
        if (areAccessibilityServicesEnabled()) modes() else emptyList()
}
