/*
 * Wakes the card reader and suspends until an event reports it ready, already connected or failed,
 * or until the timeout passes. invoke runs the wait on the main dispatcher and turns a timeout
 * into a failure result. The pending continuation sits in a field so the main-thread event
 * handlers can resume it. Each resume or cancellation unregisters from the bus and clears that
 * field.
 */
package com.fenvevo.merchant.reader.controllers.usecase

import com.fenvevo.base.CoroutinesDispatcherProvider
import com.fenvevo.base.common.eventbus.EventBusWrapper
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager
import com.fenvevo.merchant.reader.cardreader.events.CardReaderErrorEvent
import com.fenvevo.merchant.reader.cardreader.events.CardReaderReadyEvent
import com.fenvevo.merchant.reader.cardreader.events.ReaderAlreadyConnectedEvent
import javax.inject.Inject
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WakeupCardReaderUseCase @Inject constructor(
    private val readerCoreManager: ReaderCoreManager,
    private val eventBusWrapper: EventBusWrapper,
    private val coroutinesDispatcherProvider: CoroutinesDispatcherProvider,
) {
    /**
     * Only one wait is tracked, so a second overlapping invoke replaces the first one's
     * continuation.
     */
    private var continuation: CancellableContinuation<Result<Boolean>>? = null

    suspend operator fun invoke(): Result<Boolean> {
        val result = withContext(coroutinesDispatcherProvider.main) {
            // withTimeoutOrNull returns null when ten seconds pass without an event.
            withTimeoutOrNull(WAKE_UP_TIMEOUT) {
                doCleanAndWakeUpCardReader()
            }
        }

        // If null => Timeout error
        return result ?: Result.failure(Exception("Timeout error"))
    }

    private suspend fun doCleanAndWakeUpCardReader(): Result<Boolean> {
        // Registering before triggering the wake ensures an event posted during or right after the
        // call still reaches the handlers.
        return suspendCancellableCoroutine { cont ->
            continuation = cont
            // register event
            if (!eventBusWrapper.isRegistered(this))
                eventBusWrapper.register(this)

            // Do the action
            readerCoreManager.cleanAndWakePinPlusDevice()

            // A timeout cancels this coroutine, so this handler unregisters the subscriber.
            continuation?.invokeOnCancellation {
                unSubscribe()
            }
        }
    }

    private fun resumeAndUnsubscribe(value: Result<Boolean>) {
        // The lambda runs only if the continuation was already cancelled. The following call
        // handles the normal path, and the nulled field makes later events no-ops.
        continuation?.resume(value) {
            unSubscribe()
        }
        unSubscribe()
    }

    @Suppress("WeakerAccess")
    internal fun unSubscribe() {
        eventBusWrapper.unregister(this)
        continuation = null
    }

    // region Event Handlers

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCardReaderDisconnect(event: CardReaderErrorEvent) {
        resumeAndUnsubscribe(Result.failure(Exception("Card reader connection failed")))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCardReaderReady(event: CardReaderReadyEvent) {
        resumeAndUnsubscribe(Result.success(true))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReaderAlreadyConnected(event: ReaderAlreadyConnectedEvent) {
        resumeAndUnsubscribe(Result.success(true))
    }

    // endregion

    private companion object {
        /**
         * The timeout is in milliseconds.
         */
        const val WAKE_UP_TIMEOUT: Long = 10000
    }
}
