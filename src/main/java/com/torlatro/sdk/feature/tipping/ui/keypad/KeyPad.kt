/*
 * Immutable description of one key press: a KeyPadType plus an Int value, where the one-argument
 * constructors default the value to 0 or the type to RAW.
 */
package com.torlatro.sdk.feature.tipping.ui.keypad

import com.torlatro.sdk.feature.tipping.core.KeyPadType

class KeyPad {
    val type: KeyPadType
    val value: Int

    constructor(keyPadType: KeyPadType) : this(keyPadType, 0)
    constructor(
        value: Int
    ) : this(KeyPadType.RAW, value)

    constructor(
        keyPadType: KeyPadType,
        value: Int
    ) {
        type = keyPadType
        this.value = value
    }
}
