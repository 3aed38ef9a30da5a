/*
 * Bonds a V2 reader end to end over a fake transport. The bonder starts, the phone side confirms
 * the code, and then a reader event confirms it on the reader. The test then checks the Done
 * state, the single Save action sent to the readers manager, that the stored key matches the key
 * on the channel, and the exact commands that reached the transport. QueueLoop runs posted work
 * only when drained, so every action is followed by a drain before any state is read.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.storage.installMemoryKeyStore
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReaderBonderV2Test {
    /**
     * The in-memory key store is installed when the class is constructed, before any Storage is
     * created with it, so the encryption keys below can be stored and read back.
     */
    init {
        installMemoryKeyStore()
    }

    @Test
    fun `a V2 reader is bonded - keys exchanged, the code confirmed on both sides, the channel encrypted and the reader saved`() {
        val loop = QueueLoop()
        val device = TransportDevice()
        // The reader's side of the key exchange: its key, confirm value and nonce.
        val readerSide = DatecsSecretGeneratorImpl()
        // Every call goes to device except commands 2049, 2050 and 2051. Those are answered from
        // readerSide's generator, so the phone and the fake reader work out the same secret, and
        // they never show up in device.commands.
        val pairingDevice = object : ReaderTransportRepository by device {
            override suspend fun sendCommand(serialNumber: String, command: CroneCommand): Send {
                val data = command.asSequence().toList().toByteArray()
                return when (command.command) {
                    // The reply carries the bytes 1 and 64, then readerSide's public key. Once the
                    // reply is built, everything after the first three bytes of the serialised
                    // command is handed to readerSide as the phone's public key.
                    2049 -> Send.Successful(Frames.reply(command, byteArrayOf(1, 64) + readerSide.publicKey))
                        .also { readerSide.remotePublicKey(data.copyOfRange(3, data.size)) }
                    2050 -> Send.Successful(Frames.reply(command, readerSide.confirmValue()))
                    2051 -> Send.Successful(Frames.reply(command, readerSide.nonce))
                    else -> device.sendCommand(serialNumber, command)
                }
            }
        }
        val actions = mutableListOf<ReadersManager.Action>()
        // Records every action in actions. The other members throw, so any use of them by the
        // bonder raises UnsupportedOperationException.
        val manager = object : ReadersManager {
            override val state = MutableState.create<ReadersManager.State>(ReadersManager.State.Initial)
            override val offlineReaderValidator get() = throw UnsupportedOperationException()
            override val pairingManager get() = throw UnsupportedOperationException()
            override val transactionsManager get() = throw UnsupportedOperationException()
            override val paymentAccessibilityManager get() = throw UnsupportedOperationException()
            override fun action(action: ReadersManager.Action) {
                actions += action
            }
        }
        // These are the encryption keys of storage "device-1". The bonder should store the agreed
        // key here under the reader's tag.
        val keys = Storage.create(RuntimeEnvironment.getApplication(), "device-1").encryptionKeys
        val bonder = ReaderBonderV2(manager, keys, loop, "AA:01", readerFactory = {
            DatecsReaderV2(Dispatchers.Unconfined, "Reader 2", "AA:01", ReaderColor.Black, MutableState.create<UserConfig?>(null), pairingDevice, loop)
        })

        // Starting the bonder runs the key exchange, which should stop at ConfirmCode and wait for
        // the phone-side confirmation.
        bonder.action(ReaderBonder.Action.Start).also { loop.drain() }
        assertTrue(bonder.state.value is ReaderBonder.State.ConfirmCode)
        bonder.action(ReaderBonder.Action.ConfirmCode).also { loop.drain() }
        assertTrue(bonder.state.value is ReaderBonder.State.ConfirmCodeOnReader)
        // The merchant confirms the same code on the reader.
        device.events.trySend(Frames.event(32932)).also { loop.drain() }

        // The cast throws if bonding did not finish, so the reader event must move the bonder from
        // ConfirmCodeOnReader to Done.
        val done = bonder.state.value as ReaderBonder.State.Done
        assertEquals("AA:01", done.tag)
        assertEquals("0000123456", done.info.serial)
        val save = actions.single() as ReadersManager.Action.Save
        assertEquals("AA:01", save.tag)
        // The agreed key is stored under the reader's tag and encrypts the reader's channel.
        assertArrayEquals(keys.encryption("AA:01")!!.kcv, device.encryption!!.kcv)
        // Only commands that were not intercepted reach device: the connection, 2052, 2053 and
        // 257, in that order. The three commands answered by pairingDevice are absent.
        assertEquals(listOf<Any>("Connect", 2052, 2053, 257), device.commands)
    }
}
