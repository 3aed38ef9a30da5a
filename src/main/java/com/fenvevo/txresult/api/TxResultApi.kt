/*
 * Acts as the one shared entry point that hands out success and failure result fragments and
 * relays screen events from senders to lifecycle-bound listeners through a single channel.
 * sendEvent pushes into the channel, and each registered TxResultEventListener pulls from it until
 * its owner is destroyed.
 */
package com.fenvevo.txresult.api

import androidx.lifecycle.LifecycleOwner
import com.fenvevo.txresult.api.model.TransactionSuccessScreenData
import com.fenvevo.txresult.failed.TransactionFailedFragment
import com.fenvevo.txresult.success.TransactionSuccessFragment
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

@Singleton
class TxResultApi @Inject constructor() {

    /**
     * Created with no capacity argument, so it is a rendezvous channel: sendEvent suspends until a
     * listener takes the event, and with several listeners each event reaches only one of them.
     */
    private val eventChannel: Channel<TxResultScreenEvent> = Channel()
    val receiveEventChannel: ReceiveChannel<TxResultScreenEvent> = eventChannel

    fun createTransactionSuccessScreen(
        transactionSuccessScreenData: TransactionSuccessScreenData,
    ): TransactionResultFragment {
        return TransactionSuccessFragment.newInstance(transactionSuccessScreenData)
    }

    fun createTransactionFailedScreen(): TransactionResultFragment {
        return TransactionFailedFragment()
    }

    fun registerEventCallback(
        lifecycleOwner: LifecycleOwner,
        callback: TxResultEventListener.TxResultEventCallback,
    ) {
        TxResultEventListener(receiveEventChannel, callback)
            .waitForEventsUntilLifecycleDestroyed(lifecycleOwner)
    }

    suspend fun sendEvent(event: TxResultScreenEvent) {
        eventChannel.send(event)
    }
}
