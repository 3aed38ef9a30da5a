/*
 * Drives DatecsReaderV2 over TransportDevice. The reader connects, stays Unauthorized until
 * SetupEncryption hands a channel key to the transport, then reads its info and is configured and
 * made ready as in V1. It takes a contactless payment with online authorisation, validation, a
 * collected signature and approval, and then disconnects. Events reach the reader through
 * device.events. Dispatchers.Unconfined and the draining of QueueLoop keep all the work on the
 * test thread. The final list checks every command the reader sent during the session.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorStateReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryptionImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatecsReaderV2Test {

    @Test
    fun `a V2 reader verifies its key, takes a contactless payment with a signature, and disconnects`() {
        val loop = QueueLoop()
        val device = TransportDevice()
        // Unconfined runs the reader's coroutines in place on the caller's thread, so a drained
        // command has fully run before the assertions.
        val reader = DatecsReaderV2(
            Dispatchers.Unconfined, "Reader 2", "00:11:22:33:44:66", ReaderColor.Black,
            MutableState.create<UserConfig?>(null), device, loop,
        )
        fun command(command: ReaderCommand) = reader.command(command).also { loop.drain() }

        command(ManagerReaderCommand.Connect)
        // A V2 reader accepts no other commands until its channel encryption is set up.
        assertTrue(reader.state.value is DatecsReader.State.Unauthorized)
        // Taken from TransportDevice.readerTransportTypeState, which always emits Bluetooth.
        assertEquals(TransportType.Bluetooth, reader.activeTransportType.value)
        // The key's value is never checked; the test only follows the object through to the
        // transport.
        val key = ChannelEncryptionImpl(SecretKeySpec(ByteArray(16) { it.toByte() }, "AES"))
        command(DatecsReaderCommand.SetupEncryption(key))
        assertTrue(reader.state.value is ReaderState.Unknown)
        // assertSame requires the very key object to reach the transport's setEncryption.
        assertSame(key, device.encryption)

        command(ManagerReaderCommand.GetInfo)
        assertEquals("0000123456", (reader.state.value as ReaderState.NotConfigured).info.serial)
        command(ReaderConfigurator.Command.Start("Configuring", Payments.configurationContext))
        command(ReaderConfigurator.Command.SetDone(Payments.configuration))
        command(DatecsUpdateDescriptorsFetcher.Command.Done(ReaderUpdateStatus.UpToDate))
        command(ManagerReaderCommand.SetReadyState(false, "Hello", ReaderPrompt.Hello))
        assertTrue(reader.state.value is TransactionReaderStates.ReadyForTransaction)

        val transaction = Payments.transaction()
        command(TransactionReaderCommands.Start(transaction))
        command(GratuityManager.Command.SetGratuityValue(transaction))
        command(InstallmentManager.Command.SetFinalAmount(transaction))
        command(DatecsDescriptorsFetcherCommands.SetBatch(emptyList()))
        command(DatecsDescriptorsFetcherCommands.SetHasDescriptors(emptyList()))
        command(DatecsTransactionsInitializer.Command.RunCommand(Payments.initTransaction(), "ctx-1"))
        assertTrue(reader.state.value is TransactionReaderStates.Preparing)

        // a contactless card is read, and the reader asks for the payment to be authorised online
        device.events.trySend(Frames.event(33174)).also { loop.drain() }
        // Like every transaction state, the state exposes stats. The assertion requires the card
        // presence to be CtlsCardRead at this point.
        assertEquals(CardPresenceState.CtlsCardRead, (reader.state.value as TransactionReaderStates).stats.cardPresenceState)
        device.events.trySend(Frames.event(1153, Frames.onlineAuthRequest)).also { loop.drain() }
        // The cast fails unless the auth request event produced TransactionConfirmed. Its response
        // feeds RequestAuth.
        val confirmed = reader.state.value as DatecsTransactionsInitializer.State.TransactionConfirmed
        command(DatecsTransactionsInitializer.Command.RequestAuth(transaction.id, Payments.transactionConfig, confirmed.response))
        // An empty batch, unlike V1, so authorisation sends no card command.
        command(TransactionAuthorizerReaderCommand.Batch(transaction.id, emptyList(), Payments.transactionConfig))
        command(TransactionAuthorizerReaderCommand.BatchDone(transaction.id))
        // Here the end event comes after BatchDone rather than during an open batch as in V1.
        device.events.trySend(Frames.event(1154)).also { loop.drain() }
        command(TransactionValidatorStateReaderCommand.SetValidated(transaction.id, Payments.approved))

        command(TransactionReaderCommands.RequireSignature(transaction.id, "Please sign", MerchantInfo("Cab 7"), Payments.approved, ReaderPrompt.Hello))
        // A signature is required, so the reader collects one before it can be approved.
        assertTrue(reader.state.value is TransactionSignatureCollectorState.Collecting)
        val signature = Signature(listOf(listOf(Triple(1, 2, 3L), Triple(4, 5, 6L))))
        command(TransactionReaderCommands.SignatureCollected(transaction.id, signature))
        // The collected signature is kept by identity, not rebuilt.
        assertSame(signature, (reader.state.value as TransactionSignatureCollectorState.Collected).signature)
        command(TransactionReaderCommands.Approved(transaction.id, Payments.approved))
        assertTrue(reader.state.value is TransactionReaderStates.Approved)

        command(ManagerReaderCommand.Disconnect)
        assertTrue(reader.state.value is ReaderState.Disconnected)
        // Unlike V1, this list is compared in full from the transport's "Connect" onwards,
        // including 2049, which V1 never sends.
        assertEquals(
            listOf<Any>("Connect", 2049, 257, 1281, 257, 258, 1281, 258, 1025, 1281, "Disconnect"),
            device.commands,
        )
    }
}
