/*
 * Each value equals its constant's name, so value and name give the same string.
 */
package com.torlatro.android.entities

/**
 * A payment type the organization has enabled; [value] is its name in the user info.
 */
enum class PaymentType(val value: String) {
    PAYPAL("PAYPAL"),
    VENMO("VENMO"),
    KLARNA("KLARNA"),
    UNKNOWN("UNKNOWN")
}
