/*
 * Gives the store-and-forward support states fixed integer codes, converted back by deserialize.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.configuration

import kotlin.jvm.JvmStatic

enum class StoreAndForwardSupported(private val value: Int) {
    Unknown(-1),
    /**
     * Here NotSupported is 0 and Supported is 1, the reverse of the codes in PinByPassSupported,
     * so the two must not be decoded with each other's enum.
     */
    NotSupported(0),
    Supported(1);

    fun serialize(): Int = value

    companion object {
        @JvmStatic
        fun deserialize(value: Int): StoreAndForwardSupported {
            return values().firstOrNull { it.value == value }
                ?: throw AssertionError("Unknown StoreAndForwardSupported value $value")
        }
    }
}
