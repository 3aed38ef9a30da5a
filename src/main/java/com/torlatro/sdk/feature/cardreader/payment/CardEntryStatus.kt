/*
 * The follow-up a reader may ask for after a first card read, or None.
 */
package com.torlatro.sdk.feature.cardreader.payment

/**
 * What the card reader asks of the cardholder after a first read of the card.
 */
enum class CardEntryStatus {
    None,
    ScaChallenge,
    PresentChip,
    TryAnotherCard,
    OnDeviceCVMRequired,
}
