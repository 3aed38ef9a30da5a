/*
 * The cardholder verification methods a reader can report, including none.
 */
package com.torlatro.sdk.feature.cardreader.payment

/**
 * Cardholder verification method the reader reports.
 */
enum class Cvm {
    Unknown,
    OfflinePin,
    OnlinePin,
    Signature,
    NoCvm,
    OnDevice,
}
