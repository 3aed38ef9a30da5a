/*
 * Two scenarios for DatecsReaderV3 over TransportDevice, both brought to ready by
 * connectAndConfigure first. In the first, a gratuity request puts the reader in
 * WaitingForGratuity. An event carrying a BCD amount then turns into GratuityProvided, and that
 * tip is passed on through SetGratuityValue and SetFinalAmount. In the second, the transport times
 * out the card command of the authorisation batch. The batch has to stay in standby through events
 * that arrive while it waits, then end in a failed fast contactless state. Each command and event
 * is followed by a drain of QueueLoop.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryptionImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatecsReaderV3Test {

    @Test
    fun `a V3 reader asks the cardholder for a tip and hands the tipped amount on, then disconnects`() {
        val loop = QueueLoop()
        val device = TransportDevice()
        val reader = DatecsReaderV3(
            Dispatchers.Unconfined, "Reader 3", "00:11:22:33:44:77", ReaderColor.White,
            MutableState.create<UserConfig?>(null), device, loop,
        )
        fun command(command: ReaderCommand) = reader.command(command).also { loop.drain() }

        connectAndConfigure(::command)
        assertTrue(reader.state.value is TransactionReaderStates.ReadyForTransaction)

        // A 1250 transaction whose gratuity is requested rather than already set.
        val transaction = Payments.transaction().mutate(1250, GratuityInfo.Requested)
        command(TransactionReaderCommands.Start(transaction))
        // the tip is asked on the reader: percent options, up to 20 %, with the reader's own screens
        val tipping = ParametrisedCommand.parse("0409000000", false).builder()
        // Percent options 10, 15 and 20, with 20 passed as the upper limit.
        command(GratuityManager.Command.RequestGratuity(transaction, GratuityRequestType.Percent(listOf(10, 15, 20), "1.0.0.0"), 20, false, tipping))
        assertTrue(reader.state.value is GratuityManager.State.WaitingForGratuity)
        // the cardholder picks 2.50; the reader reports the tip as a BCD amount (tag 9F02)
        device.events.trySend(Frames.event(1712, byteArrayOf(0x9F.toByte(), 0x02, 6, 0, 0, 0, 0, 0x02, 0x50))).also { loop.drain() }
        val provided = reader.state.value as GratuityManager.State.GratuityProvided
        assertEquals(GratuityManager.GratuityStatus.Ok, provided.status)
        // The event's value bytes 00 00 00 00 02 50 read as BCD digits 000000000250, giving 250
        // minor units, the 2.50 the cardholder picked.
        assertEquals(250L, provided.gratuity)

        // The base amount stays 1250; the tip travels separately as GratuityInfo.Value(250).
        val tipped = transaction.mutate(transaction.amount, GratuityInfo.Value(provided.gratuity))
        command(GratuityManager.Command.SetGratuityValue(tipped))
        command(InstallmentManager.Command.SetFinalAmount(tipped))
        // SetFinalAmount keeps the gratuity value, so the final state still carries 250.
        assertEquals(GratuityInfo.Value(250), (reader.state.value as TransactionReaderStates.HasFinalAmount).transaction.gratuity)

        command(ManagerReaderCommand.Disconnect)
        assertTrue(reader.state.value is ReaderState.Disconnected)
        // The tip request's 1033 is sent just before the disconnect.
        assertEquals(listOf<Any>("Connect", 2049, 257, 1296, 257, 258, 1033, "Disconnect"), device.commands)
    }

    @Test
    fun `a fast contactless approval survives events during the auth batch and a command timeout`() {
        val loop = QueueLoop()
        val device = TransportDevice()
        // the card's command of the batch gets no reply in time
        val transport = object : ReaderTransportRepository by device {
            override suspend fun sendCommand(serialNumber: String, command: CroneCommand): Send =
                if (command.command == 1156) Send.Timeout else device.sendCommand(serialNumber, command)
        }
        val reader = DatecsReaderV3(
            Dispatchers.Unconfined, "Reader 3", "00:11:22:33:44:77", ReaderColor.White,
            MutableState.create<UserConfig?>(null), transport, loop,
        )
        fun command(command: ReaderCommand) = reader.command(command).also { loop.drain() }

        connectAndConfigure(::command)
        val transaction = Payments.transaction()
        command(TransactionReaderCommands.Start(transaction))
        command(GratuityManager.Command.SetGratuityValue(transaction))
        command(InstallmentManager.Command.SetFinalAmount(transaction))
        command(DatecsDescriptorsFetcherCommands.SetBatch(emptyList()))
        command(DatecsDescriptorsFetcherCommands.SetHasDescriptors(emptyList()))
        command(DatecsTransactionsInitializer.Command.RunCommand(Payments.initTransaction(), "ctx-1"))
        device.events.trySend(Frames.event(1153, Frames.onlineAuthRequest)).also { loop.drain() }
        val confirmed = reader.state.value as DatecsTransactionsInitializer.State.TransactionConfirmed
        command(DatecsTransactionsInitializer.Command.RequestAuth(transaction.id, Payments.transactionConfig, confirmed.response))
        // This batch also carries the approved payload, unlike the V1 batch.
        command(TransactionAuthorizerReaderCommand.Batch(transaction.id, listOf(Payments.cardCommand()), Payments.transactionConfig, Payments.approved))

        // two events come while the batch waits for its next command
        device.events.trySend(Frames.event(33174)).also { loop.drain() }
        device.events.trySend(Frames.event(33174)).also { loop.drain() }
        // Neither event leaves the batch's standby state, which still waits for its command.
        assertTrue(reader.state.value is DatecsReader.State.TransactionAuthBatchStandby)
        command(TransactionAuthorizerReaderCommand.RunCommand(transaction.id, Payments.cardCommand().builder()))
        // The timeout of the card command ends in a failed state rather than an exception.
        assertTrue(reader.state.value is DatecsReader.State.TransactionAuthFastContactlessCommandFailed)
    }

    /** Connects the reader, sets up its channel, reads its info and configures it up to ready. */
    private fun connectAndConfigure(command: (ReaderCommand) -> Any?) {
        // The order matters: encryption must be set before GetInfo, since the reader stays
        // Unauthorized until then, and configuration must finish before SetReadyState.
        command(ManagerReaderCommand.Connect)
        command(DatecsReaderCommand.SetupEncryption(ChannelEncryptionImpl(SecretKeySpec(ByteArray(16), "AES"))))
        command(ManagerReaderCommand.GetInfo)
        command(ReaderConfigurator.Command.Start("Configuring", Payments.configurationContext))
        command(ReaderConfigurator.Command.SetDone(Payments.configuration))
        command(DatecsUpdateDescriptorsFetcher.Command.Done(ReaderUpdateStatus.UpToDate))
        command(ManagerReaderCommand.SetReadyState(false, "Hello", ReaderPrompt.Hello))
    }
}
