package com.fenvevo.txresult.api

/**
 * What a transaction result screen tells its host.
 */
sealed class TxResultScreenEvent {
    /** The merchant closed the success screen. */
    object TxSuccessScreenDismissedEvent : TxResultScreenEvent()

    /** The merchant closed the failure screen. */
    object TxFailedScreenDismissedEvent : TxResultScreenEvent()
}
