/*
 * Drives DatecsReaderV1 through a whole chip payment. The reader connects, reads its info and is
 * configured and made ready. It then runs a transaction with card and PIN events, online
 * authorisation, validation and approval, and finally disconnects. Device implements
 * ReaderV1Transport in memory: each command synchronously replaces its state with Ready, Received
 * or Disconnected, and the reader reacts to those states through QueueLoop. The local command()
 * drains the loop after every call, so the assertions see everything the reader posted.
 * Device.commands is compared with the command codes the reader is expected to send, in order.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueReader
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorStateReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommandReaderV1
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import com.torlatro.sdk.io.DataChunk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatecsReaderV1Test {

    /**
     * A V1 reader at its Bluetooth transport: it connects, answers each command and reports
     * events.
     */
    private class Device : ReaderV1Transport {
        /**
         * The reader follows this state. Each command or event replaces it, so only the latest
         * transport state is ever visible.
         */
        override val state = MutableState.create<ReaderV1Transport.State>(ReaderV1Transport.State.Disconnected)
        val commands = mutableListOf<Any>()
        /**
         * The characteristic reader returns nothing and the writer discards its data. Frames
         * travel to the reader inside the Received state instead of through the characteristics.
         */
        private val reader = CroneCommandReaderV1(object : CharacteristicValueReader {
            override fun read(): DataChunk? = null
            override fun close() = Unit
        })
        private val writer = object : CharacteristicValueWriter {
            override fun write(data: DataChunk) = Unit
            override fun close() = Unit
        }

        /**
         * Answers inside the call, before it returns. The reply therefore already sits in state
         * when the test drains the loop.
         */
        override fun command(command: ReaderV1Transport.Command) {
            when (command) {
                is ReaderV1Transport.Command.Connect -> state.update { ReaderV1Transport.State.Ready(reader, writer) }
                is ReaderV1Transport.Command.Send -> state.update {
                    // Received pairs the sent command with Frames.answer, which keeps its sequence
                    // and code so the reader can match the reply.
                    ReaderV1Transport.State.Received(reader, writer, command.command, Frames.answer(command.command))
                }
                is ReaderV1Transport.Command.Disconnect -> state.update { ReaderV1Transport.State.Disconnected }
            }
            // A Send is recorded as its Crone command code (an Int). Any other command is recorded
            // by class name, for example "Connect", which is why the assertions compare with
            // listOf<Any>.
            commands += (command as? ReaderV1Transport.Command.Send)?.command?.command ?: command::class.simpleName!!
        }

        /**
         * An unsolicited frame: Received with no sent command and a sequence 0 frame from
         * Frames.event.
         */
        fun event(code: Int, data: ByteArray = byteArrayOf()) =
            state.update { ReaderV1Transport.State.Received(reader, writer, null, Frames.event(code, data)) }
    }

    @Test
    fun `a V1 reader connects, takes a card payment with PIN and online authorisation, and disconnects`() {
        // Posted work runs only on drain(), and scheduled tasks such as timeouts never run.
        val loop = QueueLoop()
        val device = Device()
        val peripheral = object : Peripheral {
            override val address = "00:11:22:33:44:55"
            override val services = emptyList<com.torlatro.sdk.feature.cardreader.bluetooth.Service>()
        }
        val reader = DatecsReaderV1(peripheral, "Reader 1", loop, device)
        // Draining after each command lets the reader finish its reaction to the device's
        // immediate answer before the next assertion.
        fun command(command: com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand) = reader.command(command).also { loop.drain() }

        command(ManagerReaderCommand.Connect)
        // Connect alone leaves the state Unknown; GetInfo is what fills in the reader's info.
        assertTrue(reader.state.value is ReaderState.Unknown)
        command(ManagerReaderCommand.GetInfo)
        // The serial comes from Frames.deviceInfo, the answer Frames.answer gives to command 257.
        assertEquals("0000123456", (reader.state.value as ReaderState.NotConfigured).info.serial)

        command(ReaderConfigurator.Command.Start("Configuring", Payments.configurationContext))
        assertTrue(reader.state.value is ReaderConfigurator.State.Started)
        command(ReaderConfigurator.Command.SetDone(Payments.configuration))
        command(DatecsUpdateDescriptorsFetcher.Command.Done(ReaderUpdateStatus.UpToDate))
        assertTrue(reader.state.value is ReaderState.Configured)
        command(ManagerReaderCommand.SetReadyState(false, "Hello", ReaderPrompt.Hello))
        assertTrue(reader.state.value is TransactionReaderStates.ReadyForTransaction)
        // Exactly six entries come from the setup; the final check drops these six.
        assertEquals(listOf<Any>("Connect", 257, 1281, 257, 258, 1281), device.commands)

        val transaction = Payments.transaction()
        command(TransactionReaderCommands.Start(transaction))
        command(GratuityManager.Command.SetGratuityValue(transaction))
        command(InstallmentManager.Command.SetFinalAmount(transaction))
        assertTrue(reader.state.value is TransactionReaderStates.HasFinalAmount)
        // Empty batches and descriptor lists, so these steps send nothing to the device.
        command(DatecsDescriptorsFetcherCommands.SetBatch(emptyList()))
        command(DatecsDescriptorsFetcherCommands.SetHasDescriptors(emptyList()))
        command(DatecsTransactionsInitializer.Command.RunCommand(Payments.initTransaction(), "ctx-1"))
        assertTrue(reader.state.value is TransactionReaderStates.Preparing)

        // the card, its PIN and the request for online authorisation come as events
        device.event(33171).also { loop.drain() }
        // All transaction states share stats, so the card presence can be read without knowing the
        // exact state.
        assertEquals(CardPresenceState.CardInserted, (reader.state.value as TransactionReaderStates).stats.cardPresenceState)
        device.event(1178).also { loop.drain() }
        device.event(1183, byteArrayOf(4)).also { loop.drain() }
        // The single data byte 4 of the event becomes digits = 4.
        assertEquals(4, (reader.state.value as TransactionReaderStates.PinEntrance).digits)
        device.event(1153, Frames.onlineAuthRequest).also { loop.drain() }
        // The cast fails the test unless the online auth request led to TransactionConfirmed. Its
        // response is passed on to RequestAuth.
        val confirmed = reader.state.value as DatecsTransactionsInitializer.State.TransactionConfirmed

        command(DatecsTransactionsInitializer.Command.RequestAuth(transaction.id, Payments.transactionConfig, confirmed.response))
        assertTrue(reader.state.value is TransactionReaderStates.Authorizing)
        command(TransactionAuthorizerReaderCommand.Batch(transaction.id, listOf(Payments.cardCommand()), Payments.transactionConfig))
        command(TransactionAuthorizerReaderCommand.RunCommand(transaction.id, Payments.cardCommand().builder()))
        // the card ends the transaction while the batch is open: the event waits for the batch
        device.event(1154).also { loop.drain() }
        // Closing the batch lets the waiting end event be handled, which moves the reader to
        // Validating.
        command(TransactionAuthorizerReaderCommand.BatchDone(transaction.id))
        assertTrue(reader.state.value is TransactionReaderStates.Validating)
        command(TransactionValidatorStateReaderCommand.SetValidated(transaction.id, Payments.approved))
        command(TransactionReaderCommands.Approved(transaction.id, Payments.approved))
        assertTrue(reader.state.value is TransactionReaderStates.Approved)

        command(ManagerReaderCommand.Disconnect)
        assertTrue(reader.state.value is ReaderState.Disconnected)
        // After the setup codes, 1025 is 0x0401 from Payments.initTransaction and 1156 is 0x0484
        // from Payments.cardCommand, followed by the disconnect.
        assertEquals(listOf<Any>(258, 1025, 1156, "Disconnect"), device.commands.drop(6))
    }
}
