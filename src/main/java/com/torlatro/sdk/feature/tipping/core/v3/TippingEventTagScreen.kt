/*
 * Singleton screen tags carried by TipCleared and GoBackClicked. PredefinedOptions through
 * RequestTipping take codes 0x00 to 0x03, Unknown takes 0xFF, and the private constructor allows
 * no other screens.
 */
package com.torlatro.sdk.feature.tipping.core.v3

sealed class TippingEventTagScreen private constructor(val hexCode: Int) : TippingEventTag {
    object Unknown : TippingEventTagScreen(0xFF) {
        override fun toString(): String = "Unknown"
    }
    object PredefinedOptions : TippingEventTagScreen(0x00) {
        override fun toString(): String = "PredefinedOptions"
    }
    object CustomAmount : TippingEventTagScreen(0x01) {
        override fun toString(): String = "CustomAmount"
    }
    object TotalAmount : TippingEventTagScreen(0x02) {
        override fun toString(): String = "TotalAmount"
    }
    object RequestTipping : TippingEventTagScreen(0x03) {
        override fun toString(): String = "RequestTipping"
    }
}
