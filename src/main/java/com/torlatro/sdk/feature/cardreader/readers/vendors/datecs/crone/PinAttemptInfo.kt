/*
 * Names the PIN attempt stage, with None when no stage applies.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

/**
 * Which PIN attempt the card is at, as the reader reports its PIN try count.
 */
internal enum class PinAttemptInfo {
    FirstAttempt,
    Retry,
    LastAttempt,
    None,
}
