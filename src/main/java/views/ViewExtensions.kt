/*
 * Small View extensions that change visibility only when it differs, return recycled views to a
 * default state, keep views out of accessibility and reveal content. setReady chains the
 * layout-transition switch, show and an alpha fade, so a view group also animates its own later
 * child changes.
 */
package views

import android.animation.LayoutTransition
import android.view.View
import android.view.ViewGroup

/**
 * Shows the view. Nothing happens when it is already visible, so a setVisibility override may call
 * this without looping.
 */
fun View.show() {
    if (visibility != View.VISIBLE) visibility = View.VISIBLE
}

/**
 * Removes a visible view from the layout (GONE). A view that is already INVISIBLE or GONE is left
 * as it is.
 */
fun View.hide() {
    if (visibility == View.VISIBLE) visibility = View.GONE
}

/**
 * hide only turns VISIBLE into GONE, so setVisible(false) leaves an INVISIBLE view INVISIBLE.
 */
fun View.setVisible(isVisible: Boolean) {
    if (isVisible) show() else hide()
}

/**
 * Brings a recycled view back to its first state: visible, with no click listener.
 */
fun View.reset() {
    show()
    setOnClickListener(null)
}

fun View.doNotAnnounceInAccessibility() {
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
}

/**
 * Turns the animated layout changes of a view group on or off; other views have none.
 */
fun View.setAnimationEnabled(enabled: Boolean) {
    (this as? ViewGroup)?.layoutTransition = if (enabled) LayoutTransition() else null
}

/**
 * Shows the view once its content is set, fading it in when [animated].
 */
fun View.setReady(animated: Boolean) {
    setAnimationEnabled(animated)
    show()
    if (animated) {
        // Alpha starts at 0 so the fade to 1 is seen; the else branch sets 1 so a view left
        // transparent by an earlier animated call is shown fully.
        alpha = 0f
        animate().alpha(1f).start()
    } else {
        alpha = 1f
    }
}
