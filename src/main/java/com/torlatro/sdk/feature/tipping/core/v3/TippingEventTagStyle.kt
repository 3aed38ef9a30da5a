/*
 * Singleton style tags whose codes match GratuityRequestType's HEX_CODE values: Total 0x00, Extra
 * 0x01, Percent 0x02. Unknown takes 0xFF, and the private constructor closes the set.
 */
package com.torlatro.sdk.feature.tipping.core.v3

sealed class TippingEventTagStyle private constructor(val hexCode: Int) : TippingEventTag {
    object Unknown : TippingEventTagStyle(0xFF) {
        override fun toString(): String = "Unknown"
    }
    object Total : TippingEventTagStyle(0x00) {
        override fun toString(): String = "Total"
    }
    object Extra : TippingEventTagStyle(0x01) {
        override fun toString(): String = "Extra"
    }
    object Percent : TippingEventTagStyle(0x02) {
        override fun toString(): String = "Percent"
    }
}
