/*
 * Lists the tipping choices for the older readers as a plain enum.
 */
package com.torlatro.sdk.feature.cardreader.payment

/**
 * How the first-generation card readers ask the cardholder for a tip.
 */
enum class TorlatroReaderTippingStyle {
    None,
    Default,
    Amount,
    Percentage,
}
