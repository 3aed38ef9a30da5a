/*
 * A selectable row that inflates a layout holding a title, an optional description, a radio button
 * and a divider, and looks those child views up lazily on first use. A click on the row, or on a
 * visible description, marks the row checked, which sets the radio button and switches the row's
 * background color. A click only ever checks the row, so clearing it takes a setChecked(false)
 * call.
 */
package com.fenvevo.designlib.circuitui.components

import com.fenvevo.base.common.R
import com.fenvevo.designlib.circuitui.views.hide
import com.fenvevo.designlib.circuitui.views.show
import com.fenvevo.designlib.circuitui.theming.color
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

class SumUpRadioButtonItem @JvmOverloads constructor(
    context: Context,
    attributes: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributes, defStyleAttr) {

    /**
     * These lookups run on first access, after init has inflated the layout, so findViewById finds
     * the children; NONE skips locking, so these views should be reached only from the UI thread.
     */
    private val titleView: TextView by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<TextView>(R.id.radio_button_item_title)
    }
    private val descriptionView: TextView by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<TextView>(R.id.radio_button_item_description)
    }
    val radioButtonView: RadioButton by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<RadioButton>(R.id.radio_button_item_radio_button)
    }
    private val divider: View by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<View>(R.id.radio_button_item_divider)
    }

    init {
        inflate(
            /* context = */ context,
            /* resId = */ R.layout.radio_button_item,
            /* root = */ this
        )
        isClickable = true
        isFocusable = true

        // A click anywhere on the row checks it, and a second click keeps it checked.
        setOnClickListener { view -> selectOnClick(this, view) }
        setPadding(0, 0, 0, 0)
    }

    fun setTitle(title: CharSequence) {
        titleView.text = title
        // This replaces the listener set in init with one that also only checks the row.
        setOnClickListener { view -> selectOnTitleClick(this, view) }
    }

    fun setDescription(description: CharSequence?) {
        // A null or empty description hides the view and leaves its old text in place, while
        // whitespace-only text is still shown.
        if (description == null || description.isEmpty()) {
            this.descriptionView.hide()
        } else {
            this.descriptionView.show()
            this.descriptionView.text = description
            // The description gets its own listener, so a tap on it also checks the row.
            descriptionView.setOnClickListener { view -> selectOnDescriptionClick(this, view) }
        }
    }

    fun setChecked(checked: Boolean) {
        // The background color follows the checked state, and the radio button is then set to
        // match.
        val color = if (checked) R.color.radio_button_item_selected_background else R.color.radio_button_item_default_background
        this.setBackgroundColor(this.context.color(color))
        this.radioButtonView.isChecked = checked
    }

    private fun selectOnClick(buttonItem: SumUpRadioButtonItem, view: View) {
        buttonItem.setChecked(true)
    }

    private fun selectOnTitleClick(buttonItem: SumUpRadioButtonItem, view: View) {
        buttonItem.setChecked(true)
    }

    private fun selectOnDescriptionClick(buttonItem: SumUpRadioButtonItem, view: View) {
        buttonItem.setChecked(true)
    }
}
