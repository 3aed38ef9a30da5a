/*
 * The account types a payment can target: debit, credit, or either one.
 */
package com.torlatro.sdk.feature.cardreader.payment

/**
 * The account type chosen for a payment (instalments and account selection).
 */
enum class CardType {
    Debit,
    Credit,
    Any,
}
