/*
 * A single-method listener, so a key press handler can be written as a lambda.
 */
package com.torlatro.sdk.feature.tipping.ui.keypad

fun interface KeyPadPressListener {
    fun onKeyPadPress(keyPad: KeyPad)
}
