/*
 * Lists the Payment and Refund scopes; toString returns each name as a fixed literal.
 */
package com.torlatro.sdk.commons.network

enum class Scope {
    Payment,
    Refund;

    override fun toString(): String {
        return when (this) {
            Payment -> "Payment"
            Refund -> "Refund"
        }
    }
}
