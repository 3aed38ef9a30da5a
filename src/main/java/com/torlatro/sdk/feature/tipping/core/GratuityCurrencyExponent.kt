package com.torlatro.sdk.feature.tipping.core

/**
 * Sealed, so hexCode is only ever 0x00 or 0x02.
 */
sealed class GratuityCurrencyExponent(val hexCode: Int) {


    /**
     * Denotes that display of cents are allowed
     */
    object CentsAllowed : GratuityCurrencyExponent(0x00)

    /**
     * Denotes that display of cents are not allowed
     */
    object CentsNotAllowed : GratuityCurrencyExponent(0x02)

}
