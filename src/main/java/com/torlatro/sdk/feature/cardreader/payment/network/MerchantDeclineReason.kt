/*
 * The reasons are sent by constant name, so renaming a constant changes the value that is sent.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

enum class MerchantDeclineReason {
    AID,
    TVR,
    TSI,
    ENTRY_MODE,
    AMOUNT,
    READER,
    APPLICATION_EXPIRED,
    UNKNOWN
}
