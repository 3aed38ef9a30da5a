/*
 * An ImageView that implements Checkable by keeping a flag. It adds state_checked to its drawable
 * state, so a selector drawable shows the checked look.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView

/**
 * The indicator of a select control: an image view whose drawable state follows its checked state.
 */
class CheckableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr), Checkable {

    private var checked = false

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        // Refreshes only on a real change, so repeated calls with the same value cost nothing.
        if (this.checked != checked) {
            this.checked = checked
            refreshDrawableState()
        }
    }

    override fun toggle() {
        // Goes through the setter, so toggling also refreshes the drawable.
        isChecked = !checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is reserved so mergeDrawableStates has room for state_checked.
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (checked) View.mergeDrawableStates(state, intArrayOf(android.R.attr.state_checked))
        return state
    }
}
