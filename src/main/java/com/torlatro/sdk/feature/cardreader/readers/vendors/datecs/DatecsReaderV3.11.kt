package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toTippingCompletedEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.SendWithoutResponse
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DatecsReaderV3 private constructor(
    private val name: String,
    private val readerTransportRepository: ReaderTransportRepository,
    private val loop: EventsLoop) : DatecsReader, MultiTransportReader {

    /**
     * Serializes all commands to the transport, whether or not they expect a response.
     */
    private val readerCommandsMutex = Mutex()

    /**
     * Must be assigned before any command, encryption or wake-up call; reading it earlier throws.
     */
    private lateinit var serialNumber: String

    private lateinit var scope: CoroutineScope

    private fun CroneCommand.parseToGratuityProvided(
        readerInfo: CardReaderInfo,
        readerStats: CardReaderStats,
        readerConfiguration: ReaderConfiguration,
        transaction: TransactionInfo,
        gratuityRequestType: GratuityRequestType,
        gratuityPercentage: Int,
        gratuityAllowCents: Boolean): State.GratuityProvided {
        val gratuityProvided = toTippingCompletedEvent()
        // Reader status codes: 0 = ok, 9 = timeout, 18 = cancelled by user
        val gratuityStatus = when (status) {
            0 -> GratuityManager.GratuityStatus.Ok
            9 -> GratuityManager.GratuityStatus.Timeout
            18 -> GratuityManager.GratuityStatus.Canceled
            else -> GratuityManager.GratuityStatus.GeneralError
        }
        return State.GratuityProvided(
            readerInfo,
            readerStats,
            readerConfiguration,
            transaction,
            gratuityRequestType,
            gratuityPercentage,
            gratuityAllowCents,
            gratuityProvided.gratuityAmount,
            gratuityStatus,
            gratuityProvided
        )
    }

    private fun post(action: Action) {
        // Results from transport coroutines are handed to the events loop, so actions are always
        // handled on the loop and never on a coroutine thread.
        loop.post { action(action) }
    }

    private fun sendCommandToTransport(command: CroneCommand, hasResponse: Boolean = true) {
        scope.launch {
            // Holding the lock across send and receive keeps only one command in flight per
            // reader, so a response can't be paired with the wrong command.
            readerCommandsMutex.withLock {
                if (hasResponse) {
                    when (val response = readerTransportRepository.sendCommand(serialNumber, command)) {
                        is Send.Successful -> post(Action.Response(command, response.response))
                        // A null result is reported the same way as a send or receive failure.
                        null,
                        is Send.SendFailed,
                        is Send.ReceiveFailed -> post(Action.CommandNotSent)
                        is Send.Timeout -> post(Action.CommandTimeout)
                    }
                } else {
                    // Nothing is posted on success here; only failures produce an action, as no
                    // response is expected.
                    when (readerTransportRepository.sendCommandWithoutResponse(serialNumber, command)) {
                        is SendWithoutResponse.Successful -> Unit
                        null,
                        is SendWithoutResponse.Failed,
                        is SendWithoutResponse.Timeout -> post(Action.CommandNotSent)
                    }
                }
            }
        }
    }

    private fun setTransportEncryption(encryption: ChannelEncryption) {
        readerTransportRepository.setEncryption(serialNumber, encryption)
    }

    private fun updateTransportState() {
        // Collection runs in scope until that scope is cancelled.
        readerTransportRepository
            .readerTransportTypeState(name)
            .onEach {
                // The previous type is captured before the overwrite, so readers of both values
                // see the old and new transport together.
                previousActiveTransportType = activeTransportType.value
                activeTransportType.value = it
            }.launchIn(scope)
    }

    private fun wakeUpReader(wakeupChain: ByteArray) {
        scope.launch {
            readerTransportRepository.wakeUpReader(serialNumber)
        }
    }

}
