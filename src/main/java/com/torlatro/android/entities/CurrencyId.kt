/*
 * valueOf turns a matching code string into a constant and throws IllegalArgumentException for any
 * other string.
 */
package com.torlatro.android.entities

/**
 * The ISO 4217 code of a merchant's currency, as the backend sends it.
 */
enum class CurrencyId {
    AUD, BRL, CAD, CHF, DKK, EUR, GBP, MXN, NOK, PLN, SEK, USD
}
