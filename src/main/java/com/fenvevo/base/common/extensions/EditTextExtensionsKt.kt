/*
 * EditText helpers for null-safe text reading, length limits, caret placement and showing the soft
 * keyboard.
 */
package com.fenvevo.base.common.extensions

import android.text.Editable
import android.text.InputFilter
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.getSystemService

val Editable?.text: String
    get() = this?.toString().orEmpty()

fun EditText.maxLength(maxLength: Int) {
    require(maxLength > 0) { "The maxLength parameter cannot be less than 1" }
    // Replaces any input filters already set with this single length filter.
    this.filters = arrayOf(InputFilter.LengthFilter(maxLength))
}

fun EditText.setTextAndSelectEnd(text: CharSequence) {
    setText(text)
    // For "abc" the caret lands at index 3, after the last character.
    setSelection(text.length)
}

fun EditText.showKeyboard() {
    // Posting defers focus and the keyboard request until the view's queued work has run.
    post {
        requestFocus()
        val imm: InputMethodManager? = context.getSystemService<InputMethodManager>()
        imm?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}
