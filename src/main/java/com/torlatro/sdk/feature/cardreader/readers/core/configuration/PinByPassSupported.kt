/*
 * Gives the pin-bypass support states fixed integer codes. serialize returns the code and
 * deserialize maps it back.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.configuration

import kotlin.jvm.JvmStatic

enum class PinByPassSupported(private val value: Int) {
    Unknown(-1),
    Supported(0),
    NotSupported(1);

    fun serialize(): Int = value

    companion object {
        @JvmStatic
        fun deserialize(value: Int): PinByPassSupported {
            // This is a linear search over the three values; a code such as 5 throws
            // AssertionError instead of returning Unknown.
            return values().firstOrNull { it.value == value }
                ?: throw AssertionError("Unknown PinByPassSupported value $value")
        }
    }
}
