/*
 * Lists the possible results of verifying an online authorization event as seven singleton
 * objects, so a when over this sealed class needs no else branch.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.receipt

sealed class VerifyOnlineAuthEventResult {
    object InvalidEvent : VerifyOnlineAuthEventResult()
    object AidNotSupport : VerifyOnlineAuthEventResult()
    object CemNotSupport : VerifyOnlineAuthEventResult()
    object TvrCheckFailed : VerifyOnlineAuthEventResult()
    object TsiCheckFailed : VerifyOnlineAuthEventResult()
    object ApplicationExpired: VerifyOnlineAuthEventResult()
    object Ok : VerifyOnlineAuthEventResult()
}
