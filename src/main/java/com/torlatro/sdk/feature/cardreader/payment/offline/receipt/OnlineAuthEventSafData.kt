/*
 * Holds optional card fields from an online authorization event and derives a masked card number.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.receipt

data class OnlineAuthEventSafData(
    val aid: String? = null,
    val aidTerminal: String? = null,
    val tsi: String? = null,
    val tvr: String? = null,
    val applicationName: String? = null,
    val last4Pan: String? = null,
    val panLength: Int? = null,
    val cardType: String? = null,
    val aed: String? = null,
) {
    /**
     * With panLength 16, twelve asterisks precede last4Pan; if either field is null or panLength
     * is at most 4, last4Pan is returned unchanged.
     */
    val maskPan: String?
        get() = if (last4Pan != null && panLength != null && panLength > 4)  "*".repeat(panLength.minus(4)) + last4Pan  else last4Pan
}
