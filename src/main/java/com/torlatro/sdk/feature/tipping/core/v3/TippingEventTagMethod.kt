/*
 * Singleton tags for the way a tip was added, as carried by AddTipClicked. OnReaderButton through
 * Timeout take codes 0x00 to 0x03, Unknown takes 0xFF, and the private constructor keeps the set
 * to these objects.
 */
package com.torlatro.sdk.feature.tipping.core.v3

sealed class TippingEventTagMethod private constructor(val hexCode: Int) : TippingEventTag {
    object Unknown : TippingEventTagMethod(0xFF) {
        override fun toString(): String = "Unknown"
    }
    object OnReaderButton : TippingEventTagMethod(0x00) {
        override fun toString(): String = "OnReaderButton"
    }
    object PositiveButton : TippingEventTagMethod(0x01) {
        override fun toString(): String = "PositiveButton"
    }
    object NegativeButton : TippingEventTagMethod(0x02) {
        override fun toString(): String = "NegativeButton"
    }
    object Timeout : TippingEventTagMethod(0x03) {
        override fun toString(): String = "Timeout"
    }
}
