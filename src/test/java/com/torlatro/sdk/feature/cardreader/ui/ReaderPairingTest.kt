/*
 * Pairs a V2 reader found over Bluetooth LE through the readers screens. The merchant is allowed
 * two reader generations, the V2 model is chosen, a scan result is handed to the scanner's
 * callback, and the listed reader is clicked. The test then checks that the bonding screen opens
 * and that its image and text lie within the window. The advertisement is built by hand so that
 * the app recognises it as a powered-on V2 reader.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.view.View
import com.torlatro.sdk.core.auth.mutableUserConfigState
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit
import com.torlatro.sdk.feature.cardreader.readers.pairing.DATECS_V2_MAIN_SERVICE_UUID
import com.torlatro.sdk.feature.cardreader.ui.readers.AvailableModelsFragment
import com.torlatro.sdk.feature.cardreader.ui.readers.BondingFragment
import com.torlatro.sdk.feature.cardreader.ui.readers.ScanningFragment
import com.torlatro.sdk.feature.qrc.QrcTests
import com.torlatro.sdk.features.ActionUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReaderPairingTest {
    private val app = CardReaderUiTests.app
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    @After
    fun tearDown() = CardReaderUiTests.tearDown()

    /**
     * A powered-on black V2 reader's advertisement: its main service, its name and the power and
     * colour byte of its maker's data.
     */
    private fun advertising(name: String): ScanRecord {
        // The service UUID goes out in the advertisement's little-endian byte order: its least
        // significant 8 bytes first, then the most significant 8.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(DATECS_V2_MAIN_SERVICE_UUID.leastSignificantBits).putLong(DATECS_V2_MAIN_SERVICE_UUID.mostSignificantBits).array()
        // Each advertisement field starts with its length, which counts its type byte. So 17 is 1
        // plus the 16 UUID bytes, and a 13-character name such as "Vendor 123456" takes 14. The
        // maker's data field takes 4: its type and 3 bytes.
        return ScanRecord.parseFromBytes(
            byteArrayOf(17, 0x07) + uuid + byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray() +
                byteArrayOf(4, 0xFF.toByte(), 89, 0, 0x21)
        )
    }

    @Test
    fun aScannedReaderOfTheChosenModelIsPickedAndBonding() {
        shadowOf(adapter).setEnabled(true)
        CardReaderUiTests.initSdk()
        // The merchant may use the first two reader generations.
        QrcTests.await { mutableUserConfigState?.value }
        // The update relies on the await above for the !!. It swaps in a user config that allows
        // only these two reader identifiers.
        mutableUserConfigState!!.update {
            PaymentTestKit.userConfig(supportedReaders = listOf("com.zalsavel.reader.datecs.1", "com.zalsavel.reader.datecs.2"))
        }

        val activity = QrcTests.launch(ActionUtils.show(CardReaderAction.Settings, app))
        QrcTests.await { QrcTests.fragment<AvailableModelsFragment>(activity) }
        CardReaderUiTests.view(activity, app.getString(R.string.card_reader_datecs_V2)).clickRow()
        QrcTests.await { QrcTests.fragment<ScanningFragment>(activity) }

        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Once scanning has started, the scanner has one registered callback. The reader is
        // delivered to it directly, with a signal strength of -50 and a zero timestamp.
        QrcTests.await { scanner.scanCallbacks.singleOrNull() }.onScanResult(
            ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
            @Suppress("DEPRECATION") ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), advertising("Vendor 123456"), -50, 0),
        )
        CardReaderUiTests.view(activity, "Vendor 123456").clickRow()

        // No reader can be reached to exchange the keys: the bonding goes no further than connecting.
        QrcTests.await { QrcTests.fragment<BondingFragment>(activity) }
        // The reader's image and the text under it lie within the screen.
        val text = CardReaderUiTests.view(activity, app.getString(R.string.pairing_bonding_connecting))
        for (view in listOf(activity.findViewById<View>(R.id.pairing_bonding_reader_image), text)) {
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            // The view's top must be at or below the window's top, and its top plus its height
            // must fit within the window's height. For example, a 200-pixel view at 100 in a
            // 1,000-pixel window gives 300, which passes. On failure, the message shows the top
            // and the height.
            assertTrue("${at[1]} + ${view.height}", view.isShown && at[1] >= 0 && at[1] + view.height <= activity.window.decorView.height)
        }
    }
}
