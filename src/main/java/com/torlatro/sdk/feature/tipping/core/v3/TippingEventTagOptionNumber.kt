/*
 * Singleton option-number tags, with NotSelect at 0xFF. Unlike the other tag classes, the
 * constructor is not private.
 */
package com.torlatro.sdk.feature.tipping.core.v3

sealed class TippingEventTagOptionNumber constructor(val hexCode: Int) : TippingEventTag {
    object NotSelect : TippingEventTagOptionNumber(0xFF) {
        override fun toString(): String = "NotSelect"
    }
    /**
     * Codes are zero-based: Option1 is 0x00 and Option3 is 0x02.
     */
    object Option1 : TippingEventTagOptionNumber(0x00) {
        override fun toString(): String = "Option1"
    }
    object Option2 : TippingEventTagOptionNumber(0x01) {
        override fun toString(): String = "Option2"
    }
    object Option3 : TippingEventTagOptionNumber(0x02) {
        override fun toString(): String = "Option3"
    }
}
