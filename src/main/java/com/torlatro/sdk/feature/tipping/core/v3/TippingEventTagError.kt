/*
 * Error tags as singletons with hex codes. Unknown takes 0xFF, and the private constructor allows
 * no tags beyond these three.
 */
package com.torlatro.sdk.feature.tipping.core.v3

sealed class TippingEventTagError private constructor(val hexCode: Int) : TippingEventTag {
    object Unknown : TippingEventTagError(0xFF) {
        override fun toString(): String = "Unknown"
    }
    object TooHigh : TippingEventTagError(0x00) {
        override fun toString(): String = "TooHigh"
    }
    object TooLow : TippingEventTagError(0x01) {
        override fun toString(): String = "TooLow"
    }
}
