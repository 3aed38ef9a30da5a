/*
 * Runs a ReaderScanner for the DatecsV3 model against a BluetoothLe radio that emits two scan
 * results and then suspends. The scanner collects that flow and turns each result into a device
 * with power state, colour and serial, listing both in Scanning. Selecting one address ends the
 * scan in Done with that device. The radio records the services it was asked to scan for, so the
 * test can check that the model's main service UUID was used. The scanner's state changes
 * asynchronously, so waitFor polls it with a time limit.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import android.util.SparseArray
import androidx.test.core.app.ApplicationProvider
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.le.BluetoothLe
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.Device as LeDevice
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResultType
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.Service
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.Characteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.descriptor.Descriptor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderScannerTest {
    /**
     * The radio: a scan finds a V3 reader that is on (advert byte 0x21: powered, black) and one
     * that is off, then keeps scanning until it is cancelled.
     */
    private class RadioWithTwoReaders : BluetoothLe {
        /**
         * Set when the scan flow starts collecting; it stays null if no scan was ever started.
         */
        var scannedFor: Set<Service>? = null

        /**
         * Each result carries a one-byte array under key 89, and both its name and its address end
         * in the serial's digits.
         */
        private fun result(address: String, serial: String, advert: Int) = ScanResult(
            ScanResultType.Added, address, "Vendor $serial", -60, null,
            SparseArray<ByteArray>().apply { put(89, byteArrayOf(advert.toByte())) }, emptyList()
        )

        override fun scan(services: Set<Service>): Flow<ScanResult> = flow {
            scannedFor = services
            emit(result("00:11:22:33:12:34", "1234", 0x21))
            emit(result("00:11:22:33:56:78", "5678", 0x00))
            // Keeps the flow open after both results, so the scanner remains in Scanning until it
            // stops collecting.
            awaitCancellation()
        }

        /**
         * Every other radio call returns false, null or Unit at once.
         */
        override suspend fun connect(device: LeDevice) = false
        override suspend fun waitUntilDisconnection(device: LeDevice) = Unit
        override suspend fun read(device: LeDevice, characteristic: Characteristic): ByteArray? = null
        override suspend fun setNotificationsEnabled(device: LeDevice, characteristic: Characteristic, descriptor: Descriptor, enabled: Boolean) = false
        override suspend fun write(device: LeDevice, characteristic: Characteristic, data: ByteArray) = false
        override suspend fun disconnect(device: LeDevice) = Unit
    }

    private val available = object : ReaderConnectionAvailabilityChecker {
        override val state = MutableState.create<ReaderConnectionAvailabilityChecker.State>(ReaderConnectionAvailabilityChecker.State.Available)
    }

    /**
     * Checks every 10 ms and throws IllegalStateException with the message timed out once 5000 ms
     * pass without the condition holding.
     */
    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test
    fun scanningFindsReadersOfTheModelAndStopsOnTheChosenOne() {
        val radio = RadioWithTwoReaders()
        val scanner = ReaderScanner.create(
            ReaderModel.DatecsV3, Bluetooth.create(ApplicationProvider.getApplicationContext()), radio, available
        )

        scanner.action(ReaderScanner.Action.Start)
        // Both devices must be listed before the destructuring below, which expects them in
        // emission order.
        waitFor { (scanner.state.value as? ReaderScanner.State.Scanning)?.devices?.size == 2 }

        assertEquals(setOf(Service(DATECS_V3_MAIN_SERVICE_UUID.toString())), radio.scannedFor)
        val (on, off) = (scanner.state.value as ReaderScanner.State.Scanning).devices
        assertTrue(on.isPowerOn)
        assertEquals(ReaderColor.Black, on.color)
        assertEquals("1234", on.serial)
        assertFalse(off.isPowerOn)
        assertEquals(ReaderColor.White, off.color)

        scanner.action(ReaderScanner.Action.Select("00:11:22:33:12:34"))
        waitFor { scanner.state.value is ReaderScanner.State.Done }
        // Done carries the same device value that Scanning listed for the selected address.
        assertEquals(on, (scanner.state.value as ReaderScanner.State.Done).device)
    }
}
