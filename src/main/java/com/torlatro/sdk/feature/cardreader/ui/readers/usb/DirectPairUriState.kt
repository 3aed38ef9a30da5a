/*
 * Describes the outcome of deciding whether a USB-attached reader can be paired directly. The
 * outcome is still being fetched, failed, already paired, or successful with its query parameters.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers.usb

import com.torlatro.sdk.feature.cardreader.payment.Transaction

sealed interface DirectPairUriState {
    object Fetching : DirectPairUriState
    object Failed : DirectPairUriState
    object AlreadyPaired : DirectPairUriState
    /**
     * The activeTransaction value is null when no transaction was active.
     */
    data class Successful(val queryParams: List<Pair<String, String>>, val activeTransaction: Transaction?) : DirectPairUriState
}
