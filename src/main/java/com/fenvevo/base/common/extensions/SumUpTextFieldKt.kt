/*
 * Hides the soft keyboard from a SumUpTextField's window through the system InputMethodManager.
 */
package com.fenvevo.base.common.extensions

import android.view.inputmethod.InputMethodManager
import androidx.core.content.getSystemService
import com.fenvevo.designlib.circuitui.components.SumUpTextField

/**
 * Hide the keyboard of the [SumUpTextField].
 */
fun SumUpTextField.hideKeyboard() {
    val imm: InputMethodManager? = context.getSystemService<InputMethodManager>()
    // Nothing happens when the service is unavailable.
    imm?.hideSoftInputFromWindow(this.windowToken, 0)
}
