/*
 * Exercises ReadersManager with a DatecsReaderV2 over a TransportDevice and QueueLoop. The first
 * test saves, stops, restores from storage and forgets a reader. The second restores a reader
 * after the user config switches to a merchant that supports it. The third runs a backend-offered
 * update through to the reader's reboot while UpdateNotificationManager publishes progress. Keys
 * added to Storage.storage, and readers written through a second Storage on the same device id,
 * are what the manager finds when it starts. device.commands holds both names such as Connect and
 * Int command codes, and each wait drains the loop so queued work runs.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import android.app.Notification
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import com.torlatro.android.entities.UserConfigImpl
import com.torlatro.android.entities.UserInfoImpl
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.await
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.storage.installMemoryKeyStore
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.update.NotificationFactory
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationManager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV2
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.QueueLoop
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.TransportDevice
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadersManagerTest {
    /**
     * The in-memory key store has to exist before kit is constructed, so it is installed in init,
     * which runs ahead of the property initialisers declared after it.
     */
    init {
        installMemoryKeyStore()
    }

    private val kit = PaymentTestKit()
    private val loop = QueueLoop()
    private val device = TransportDevice()
    /**
     * One info value serves every test; its serial 0000123456 is what the update test later
     * expects in the backend's updatedReaders.
     */
    private val info = CardReaderInfo(
        ReaderModel.DatecsV2, "Reader 2", ReaderColor.Black, "0000123456",
        ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(0x01020304L, "1.2.3.4", "1.0.0.0"),
    )

    @After
    fun close() = kit.close()

    @Test
    fun aSavedReaderIsConnectedStoppedRestoredAndForgotten() {
        kit.userConfigState.update { PaymentTestKit.userConfig(supportedReaders = listOf("com.zalsavel.reader.datecs.2")) }
        val manager = kit.readersManager()
        // The reader's key, in the manager's storage: a reader with none is found invalid and dropped.
        Storage.storage!!.encryptionKeys.add("AA:01", ByteArray(16))
        manager.action(ReadersManager.Action.Start)
        await { manager.state.value as? ReadersManager.State.Empty }

        val reader = DatecsReaderV2(Dispatchers.Unconfined, "Reader 2", "AA:01", ReaderColor.Black, kit.userConfigState, device, loop)
        manager.action(ReadersManager.Action.Save("AA:01", info, reader))
        // The reader's observer connects it, and the reader is kept among the paired ones.
        await { loop.drain(); device.commands.takeIf { "Connect" in it } }
        // A second Storage on the kit's device id reads the same persisted readers as the manager
        // does.
        val storage = Storage.create(kit.context, kit.appInfo.deviceId)
        assertEquals(listOf("AA:01"), storage.readers.query().map { it.first })

        manager.action(ReadersManager.Action.Stop)
        await { loop.drain(); device.commands.takeIf { "Disconnect" in it } }
        // Paused is awaited only after Disconnect has reached the device, so the reader is
        // released before the manager starts again.
        await { manager.state.value as? ReadersManager.State.Paused }

        // Started again, the paired reader is restored from storage, as a new reader of its model.
        manager.action(ReadersManager.Action.Start)
        // The restored reader is a new object, so it is compared with the saved one by tag rather
        // than by identity.
        val restored = await { loop.drain(); (manager.state.value as? ReadersManager.State.HasReaders)?.readers?.singleOrNull() }
        assertEquals("AA:01", restored.tag)

        manager.action(ReadersManager.Action.Forget("AA:01"))
        await { manager.state.value as? ReadersManager.State.Empty }
        // Forget removes the reader from persisted storage as well as from the manager's state.
        assertTrue(storage.readers.query().isEmpty())
    }

    @Test
    fun aMerchantWithoutReadersSwitchedToOneWithASavedReaderGetsItRestored() {
        val other = PaymentTestKit.userConfig() as UserConfigImpl
        // userConfig() is called here without supportedReaders, and only the userUUID changes, to
        // user-2.
        kit.userConfigState.update { other.copy(userInfo = (other.userInfo as UserInfoImpl).copy(userUUID = "user-2")) }
        val manager = kit.readersManager()
        manager.action(ReadersManager.Action.Start)
        await { manager.state.value as? ReadersManager.State.Empty }

        Storage.storage!!.encryptionKeys.add("AA:01", ByteArray(16))
        // The key and the saved reader are written while the manager is already running; only the
        // user config change that follows makes it restore them.
        Storage.create(kit.context, kit.appInfo.deviceId).readers.replace("AA:01", info)
        kit.userConfigState.update { PaymentTestKit.userConfig(supportedReaders = listOf("com.zalsavel.reader.datecs.2")) }
        val restored = await { (manager.state.value as? ReadersManager.State.HasReaders)?.readers?.singleOrNull() }
        assertEquals("AA:01", restored.tag)
    }

    @Test
    fun anUpdateTheBackendOffersRunsToTheReadersRebootWithItsNotifications() {
        kit.backend.readerUpdateAvailable = true
        kit.userConfigState.update { PaymentTestKit.userConfig(supportedReaders = listOf("com.zalsavel.reader.datecs.2")) }
        AppInitializer.getInstance(kit.context).initializeComponent(WorkManagerInitializer::class.java)
        val manager = kit.readersManager()
        Storage.storage!!.encryptionKeys.add("AA:01", ByteArray(16))
        manager.action(ReadersManager.Action.Start)
        await { manager.state.value as? ReadersManager.State.Empty }
        val notifications = UpdateNotificationManager(kit.context, manager, NotificationFactory.create(kit.context))

        val reader = DatecsReaderV2(Dispatchers.Unconfined, "Reader 2", "AA:01", ReaderColor.Black, kit.userConfigState, device, loop)
        manager.action(ReadersManager.Action.Save("AA:01", info, reader))
        // Returns null unless the notification manager is Active, which makes each await keep
        // polling.
        fun notification() = (notifications.state.value as? UpdateNotificationManager.State.Active)?.notification?.build()
        // The update is written block by block, then the reader restarts.
        await { loop.drain(); notification()?.takeIf { it.extras.getInt(Notification.EXTRA_PROGRESS) > 0 } }
        // The second wait needs the indeterminate flag after numeric progress was seen; the
        // assertion below then confirms that this phase is UpdateRebooting.
        await { loop.drain(); notification()?.takeIf { it.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) } }

        assertTrue("${reader.state.value}", reader.state.value is DatecsReader.State.UpdateRebooting)
        await { kit.backend.updatedReaders.takeIf { "0000123456" in it } }
        // takeLast(4) pins only the tail of the high-byte-6 commands, so earlier commands in that
        // range do not affect the check.
        assertEquals(listOf(0x0602, 0x0601, 0x0601, 0x0603), device.commands.filterIsInstance<Int>().filter { it shr 8 == 6 }.takeLast(4))
    }

}
