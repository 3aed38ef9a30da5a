/*
 * Gives a view the theme's selectable-item background and makes it clickable and focusable.
 */
package extensions

import android.util.TypedValue
import android.view.View

/**
 * Makes the view a touch target: clickable, focusable and with the theme's ripple as background.
 */
fun View.applyInteractiveStyle() {
    isClickable = true
    isFocusable = true
    val outValue = TypedValue()
    // If the theme lacks the attribute, the existing background stays.
    if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
        setBackgroundResource(outValue.resourceId)
    }
}
