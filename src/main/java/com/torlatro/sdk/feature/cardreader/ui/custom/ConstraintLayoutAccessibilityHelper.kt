/*
 * Makes the views a ConstraintLayout references announce as one screen-reader item. The helper
 * itself is focusable, and before each layout the referenced views and all their descendants are
 * marked unimportant for accessibility. When the helper's event is populated, it gathers text from
 * each referenced view and its visible descendants. It needs a ConstraintLayout parent and reads
 * the referenced ids from mIds.
 */
package com.torlatro.sdk.feature.cardreader.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.constraintlayout.widget.ConstraintHelper
import androidx.constraintlayout.widget.ConstraintLayout

class ConstraintLayoutAccessibilityHelper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ConstraintHelper(context, attrs) {

    init {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        isFocusable = true
        isScreenReaderFocusable = true
    }

    override fun updatePreLayout(container: ConstraintLayout) {
        super.updatePreLayout(container)

        // Resolves any ids given as reference names into mIds before views are looked up.
        mReferenceIds?.let { setIds(it) }

        mIds.forEach { id ->
            val view = container.getViewById(id)

            // Silencing each referenced subtree stops a screen reader from focusing those views
            // apart from the helper.
            view?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    disableAccessibilityForNestedViews(child)
                }
            }
        }
    }

    private fun disableAccessibilityForNestedViews(view: View) {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                disableAccessibilityForNestedViews(child)
            }
        }
    }

    override fun onPopulateAccessibilityEvent(event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(event)
        val parent = parent as? ConstraintLayout
            ?: return

        event.text.clear()

        mIds.forEach { id ->
            // A zero id marks the end of the referenced ids
            if (id == 0) return
            val view = parent.getViewById(id)

            populateAccessibilityEvent(view, event)
            // A referenced view's own text is added even when hidden, but only visible views
            // contribute descendants.
            if (view?.visibility == View.VISIBLE) {
                view?.let {
                    getNestedViewsAccessibilityEvent(it, event)
                }
            }
        }
    }

    /**
     * Walks visible descendants depth first, and nested groups add only their leaf views, never
     * their own descriptions.
     */
    private fun getNestedViewsAccessibilityEvent(view: View, event: AccessibilityEvent) {
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                if (child.visibility == View.VISIBLE) {
                    if (child is ViewGroup) {
                        getNestedViewsAccessibilityEvent(child, event)
                    } else {
                        populateAccessibilityEvent(child, event)
                    }
                }
            }
        }
    }

    /**
     * A content description takes precedence, e.g. a described image adds just that string, and
     * otherwise the view appends its own event text.
     */
    private fun populateAccessibilityEvent(view: View?, event: AccessibilityEvent) {
        when {
            view == null -> {}
            view.contentDescription != null -> {
                event.text.add(view.contentDescription)
            }
            else -> view.onPopulateAccessibilityEvent(event)
        }
    }
}
