/*
 * Connects a USB card reader as one suspend call that returns a Result. It first makes sure the
 * reader payment setting is on and toggles solo USB mode. It then runs at most two attempts, each
 * limited to 30 seconds. Each attempt stores a continuation, registers this object on the event
 * bus and points the setup controller at the cable interface. The bus handlers then drive the
 * flow: a USB connection starts a cable device scan, a ready reader is asked for device info, and
 * device info, a reader error or a USB failure resumes the stored continuation. That continuation
 * is shared by the suspend call and the handlers and is cleared on every unsubscribe.
 */
package com.fenvevo.merchant.reader.plugandplay

import com.fenvevo.base.common.eventbus.EventBusWrapper
import com.fenvevo.merchant.reader.cardreader.events.CardReaderDeviceInfoEvent
import com.fenvevo.merchant.reader.cardreader.events.CardReaderErrorEvent
import com.fenvevo.merchant.reader.cardreader.events.CardReaderReadyEvent
import com.fenvevo.merchant.reader.controllers.CardReaderSetupController
import com.fenvevo.merchant.reader.events.UsbConnectionEvent
import com.fenvevo.merchant.reader.events.UsbConnectionFailedEvent
import com.fenvevo.reader.core.Devices.CardReader
import com.fenvevo.reader.core.Devices.PinPlusReaderDevice
import com.fenvevo.reader.core.model.ConnectionMode
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import logging.Logger
import org.greenrobot.eventbus.EventBusException
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import javax.inject.Inject

class ConnectUSBCardReaderUseCase @Inject constructor(
    private val cardReaderSetupController: CardReaderSetupController,
    private val toggleSoloUsbModeUseCase: ToggleSoloUsbModeUseCase,
    private val enableCardReaderPaymentOptionUseCase: EnableCardReaderPaymentOptionUseCase,
    private val eventBusWrapper: EventBusWrapper,
) {

    /**
     * Set by each attempt before it subscribes and cleared by unSubscribe; when it is null, a
     * handler's resume does nothing.
     */
    private var continuation: CancellableContinuation<Result<Boolean>>? = null

    suspend operator fun invoke(): Result<Boolean> {
        if (!enableCardReaderPaymentOptionUseCase()) {
            return Result.failure(Exception("Failed to enable card reader payment option"))
        }
        toggleSoloUsbModeUseCase()

        // A failed result or a timeout falls through to unSubscribe and the next attempt, so two
        // 30 s timeouts end in the "Exceeded" failure after about 60 s.
        repeat(MAX_CONNECTION_ATTEMPTS) {

            // A timed-out attempt yields null and is retried
            val connectionResult = withTimeoutOrNull(CONNECTION_TIMEOUT) {
                doConnectUSBCardReader()
            }

            // A failure result from an event (reader error, reader that is not a
            // PinPlusReaderDevice, USB failure) is retried just like a timeout; only success
            // returns early.
            if (connectionResult != null && connectionResult.isSuccess) {
                return connectionResult
            }
            // Drops this attempt's bus registration and continuation before the next attempt
            // registers again.
            unSubscribe()
        }
        return Result.failure(Exception("Exceeded max connection attempts"))
    }

    private suspend fun doConnectUSBCardReader(): Result<Boolean> =
        suspendCancellableCoroutine {

            // Stored before subscribe so that events arriving right after registration find a
            // continuation to resume.
            this.continuation = it
            subscribe()

            // The events these calls produce come back through the handlers below, which finish
            // the attempt.
            cardReaderSetupController.setConnectionMode(ConnectionMode.CABLE)
            cardReaderSetupController.forgetSelectedReaderType()
            cardReaderSetupController.onUsbInterfaceSelected()

            // When withTimeoutOrNull cancels the attempt, this removes the bus registration and
            // clears the continuation.
            continuation?.invokeOnCancellation {
                unSubscribe()
            }
        }

    /**
     * Resumes before unsubscribing, because unSubscribe sets the continuation to null.
     */
    private inline fun resumeAndUnsubscribe(result: Result<Boolean>) {
        continuation?.resume(result) {
            it.message
        }
        unSubscribe()
    }

    /**
     * Only a PinPlusReaderDevice is asked for device info; any other reader type fails the current
     * attempt at once.
     */
    private fun sendGetDeviceInfoCommand(cardReader: CardReader) {
        if (cardReader is PinPlusReaderDevice) {
            cardReader.requestDeviceInfo()
        } else {
            Logger.error("Card reader is not a PinPlusReaderDevice")
            resumeAndUnsubscribe(Result.failure(Exception("Card reader is not a PinPlusReaderDevice")))
        }
    }

    private fun startDeviceScan() {
        cardReaderSetupController.startDeviceScan(
            ConnectionMode.CABLE,
            false
        )
    }

    private fun subscribe() {
        try {
            eventBusWrapper.register(this)
        } catch (e: EventBusException) {
            Logger.error("Failed to register event bus: ${e.message}")
        }
    }

    /**
     * Also clears the continuation, so the next attempt starts from null.
     */
    private fun unSubscribe() {
        try {
            eventBusWrapper.unregister(this)
        } catch (e: EventBusException) {
            Logger.error("Failed to unregister event bus: ${e.message}")
        }
        continuation = null
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCardReaderError(event: CardReaderErrorEvent) {
        resumeAndUnsubscribe(Result.failure(Exception("Card reader error")))
    }

    /**
     * A ready reader is not yet a success; success waits for the device info reply.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCardReaderReady(event: CardReaderReadyEvent) {
        sendGetDeviceInfoCommand(event.device)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceInfoReceived(event: CardReaderDeviceInfoEvent) {
        resumeAndUnsubscribe(Result.success(true))
    }

    /**
     * A USB connection only starts a scan, and the attempt stays suspended.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUSBConnectionEvent(event: UsbConnectionEvent) {
        startDeviceScan()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUSBConnectionFailedEvent(event: UsbConnectionFailedEvent) {
        resumeAndUnsubscribe(Result.failure(Exception("Solo USB connection failed")))
    }

    private companion object {
        /**
         * In milliseconds, so each attempt waits at most 30 s.
         */
        const val CONNECTION_TIMEOUT = 30000L
        const val MAX_CONNECTION_ATTEMPTS = 2
    }
}
