/*
 * Exercises the card-reader Bluetooth layer under Robolectric shadows. It covers a classic reader
 * found by discovery, bonded and spoken to over a socket; a low-energy reader whose writes are cut
 * to the MTU and whose notifications reach a reader; a low-energy scan denied location; a GATT
 * write abandoned on close; a rejected bond; a ring buffer with a lagging reader; and two
 * address-filtered scanners. Before each case the permissions are granted and the shadow adapter
 * enabled. Each case then builds bonded remote devices, pushes platform events through
 * broadcast(), and polls state that changes on other threads with awaitTrue().
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Looper
import android.os.ParcelUuid
import androidx.test.core.app.ApplicationProvider
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.ManagerWrapperImpl
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattCallbackWrapper
import com.torlatro.sdk.io.DataChunk
import com.torlatro.sdk.meta.Platform
import java.io.DataInputStream
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The shadow of this default adapter is what the tests enable and whose LE scanner they
     * inspect.
     */
    private val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun allowBluetooth() {
        // Granted before every case; the LE-scan case denies location again to test the refusal
        // path.
        shadowOf(context).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Devices start out bonded, so bondWith on them returns Bonded at once; the bond-failure case
     * overrides this with BOND_NONE.
     */
    private fun remoteDevice(address: String, type: Int): BluetoothDevice =
        adapter.getRemoteDevice(address).also {
            shadowOf(it).setType(type)
            shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
        }

    /**
     * sendBroadcast only queues delivery on the main looper; idling it runs the receivers before
     * returning, so an assertion right after sees their effect.
     */
    private fun broadcast(intent: Intent) {
        context.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls every 10 ms against a deadline 5 seconds ahead on System.nanoTime, and fails with
     * IllegalStateException("Timed out") through check once it passes.
     */
    private fun awaitTrue(condition: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (!condition()) {
            check(System.nanoTime() < end) { "Timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Reads the private "_connection" field of the characteristic and then its "socket" field by
     * reflection. getDeclaredField only finds fields declared on the exact runtime class, and the
     * !! throws if either value is null, so renaming either field breaks this helper.
     */
    private fun Characteristic.socket(): BluetoothSocket {
        fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
        return field("_connection").field("socket") as BluetoothSocket
    }

    @Test
    fun bluetoothScansBondsAndTalksToAClassicReaderOverRfcomm() {
        // The device advertises this UUID, and the channel lookup after bonding selects the
        // service by it.
        val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        val device = remoteDevice("00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(device).setUuids(arrayOf(ParcelUuid(spp)))
        val bluetooth = Bluetooth.create(context)

        bluetooth.start()
        // start() moves the state straight to Working, with no broadcast needed.
        assertSame(Bluetooth.State.Working, bluetooth.state.value)

        // While the scanner is open the state is ClassicScanning; use() closes the scanner at the
        // end of the block.
        bluetooth.scan(ScannerSettings.Builder(ScannerType.Classic).build()).use { scanner ->
            assertSame(Bluetooth.State.ClassicScanning, bluetooth.state.value)
            // A discovery result carrying an RSSI of -40 as a short; the scanner must hand back
            // the same address and RSSI as a DeviceFound event.
            broadcast(
                Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (-40).toShort())
            )
            val found = scanner.next(5, TimeUnit.SECONDS)!!
            assertEquals(ScanEventType.DeviceFound, found.type)
            assertEquals(device.address to (-40).toShort(), found.item.address to found.item.rssi)
        }
        // the platform ends the discovery that the last scanner stopped
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertSame(Bluetooth.State.Working, bluetooth.state.value)

        val peripheral = bluetooth.peripheral(device.address, BluetoothDevice.DEVICE_TYPE_CLASSIC)
        // The device is already bonded, so Bonded comes back, but the state returns to Working
        // asynchronously, hence the wait below.
        assertEquals(BondResult.Bonded, bluetooth.bondWith(peripheral, 5, TimeUnit.SECONDS))
        awaitTrue { bluetooth.state.value === Bluetooth.State.Working }

        // no link of this reader dropped in the last 10 seconds
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        // The service has exactly one characteristic, and the same object serves as both the
        // writer and the reader side.
        val channel = peripheral.services.single { it.uuid == spp }.characteristics.single()
        val writer = (channel as WritableCharacteristic).newWriter()
        val reader = (channel as StreamableCharacteristic).newReader()
        assertSame(Bluetooth.State.Working, bluetooth.state.value)
        // Read only after newWriter and newReader have opened the connection, so the private
        // socket field is set by then.
        val socket = shadowOf(channel.socket())

        writer.write(DataChunk.wrap("ping".toByteArray()))
        // readFully blocks until all four written bytes reach the shadow socket's output sink.
        assertEquals("ping", String(ByteArray(4).also { DataInputStream(socket.outputStreamSink).readFully(it) }))
        // Bytes fed into the shadow socket's input come back from the reader as one chunk.
        socket.inputStreamFeeder.write("pong".toByteArray())
        assertEquals("pong", String(reader.read()!!.copyOfRange()))

        writer.close()
        reader.close()
        bluetooth.stop()
        assertSame(Bluetooth.State.Stopped, bluetooth.state.value)
    }

    @Test
    fun aLowEnergyPeripheralWritesInPiecesOfTheMtuAndStreamsNotifications() {
        val serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        // The characteristic is readable, writable and notifiable, and carries the descriptor
        // whose value the test later watches for ENABLE_NOTIFICATION_VALUE.
        val channel = BluetoothGattCharacteristic(
            UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
        ).apply {
            addDescriptor(
                BluetoothGattDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                )
            )
        }
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(channel)
        }
        val device = remoteDevice("00:11:22:33:44:66", BluetoothDevice.DEVICE_TYPE_LE)
        // Runs when the code under test opens a GATT connection: the service becomes discoverable
        // and notifications are allowed before the connection completes.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).allowCharacteristicNotification(channel)
            gatt.connect()
        }
        // Built directly, with its own events loop, instead of through Bluetooth.create.
        val bluetooth = BluetoothImpl(context, Platform, BluetoothBroadcastsReceiver(), EventsLoop.create("ble-test"))
        bluetooth.start()

        val peripheral = bluetooth.peripheral(device.address, BluetoothDevice.DEVICE_TYPE_LE)
        val characteristic = peripheral.services.single { it.uuid == serviceUuid }.characteristics.single()
        val reader = (characteristic as StreamableCharacteristic).newReader()
        val writer = (characteristic as WritableCharacteristic).newWriter()
        // The one GATT object the shadow device handed out during the lookup above.
        val gatt = shadowOf(device).bluetoothGatts.single()

        // the default MTU of 23 leaves 20 bytes a piece: 50 bytes go out as 20, 20 and 10
        writer.write(DataChunk.wrap(ByteArray(50) { it.toByte() }))
        // latestWrittenBytes holds only the last piece, so it must be bytes 40 to 49, the ten that
        // are left after two pieces of 20.
        assertArrayEquals(ByteArray(10) { (40 + it).toByte() }, shadowOf(gatt).latestWrittenBytes)
        // Notifications are switched on asynchronously; the value written into the descriptor
        // shows that this has happened.
        awaitTrue {
            channel.descriptors.single().value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
        }

        // A notification is delivered directly through the captured callback, as the platform
        // would deliver it.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, channel, "pong".toByteArray())
        assertEquals("pong", String(reader.read()!!.copyOfRange()))

        // the last reader or writer closed ends the connection
        reader.close()
        writer.close()
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun aLowEnergyScanWithoutTheLocationPermissionEndsWithNoResults() {
        // Without fine location the scan flow must complete empty; if it hung instead, withTimeout
        // would throw after 5 seconds.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val results = runBlocking {
            withTimeout(5_000) { ManagerWrapperImpl(context).scan(setOf("6e400001-b5a3-f393-e0a9-e50e24dcca9e")).toList() }
        }
        assertEquals(emptyList<Any>(), results)
    }

    @Test
    fun aWriteLeftWaitingWhenTheLinkDropsEndsFailedOnClose() {
        // The callback wrapper is used on its own, with no GATT connection behind it.
        val callback = GattCallbackWrapper(context)
        val scope = CoroutineScope(Dispatchers.IO)
        // the write went out, but its answer never comes
        val write = scope.async(start = CoroutineStart.UNDISPATCHED) { callback.getWriteCharacteristicResult { true } }
        val close = scope.async { callback.close() }
        runBlocking {
            withTimeout(5_000) { close.await() }
            // After close the waiting write returns false instead of staying suspended.
            assertFalse(withTimeout(5_000) { write.await() })
        }
    }

    @Test
    fun aBondThatThePlatformEndsWithNoBondFails() {
        // The device is not bonded, but createBond reports success, so a bond attempt starts and
        // stays pending until a broadcast ends it.
        val device = remoteDevice("00:11:22:33:44:77", BluetoothDevice.DEVICE_TYPE_CLASSIC).also {
            shadowOf(it).setBondState(BluetoothDevice.BOND_NONE)
            shadowOf(it).setCreatedBond(true)
        }
        val bluetooth = BluetoothImpl(context, Platform, BluetoothBroadcastsReceiver(), EventsLoop.create("bond-test"))
        bluetooth.start()
        val peripheral = bluetooth.peripheral(device.address, BluetoothDevice.DEVICE_TYPE_CLASSIC)

        // bondWith blocks until a result, so it runs on another thread while this one waits for
        // Bonding and then sends the rejection.
        val result = Executors.newSingleThreadExecutor().submit<BondResult> { bluetooth.bondWith(peripheral, 5, TimeUnit.SECONDS) }
        awaitTrue { bluetooth.state.value is Bluetooth.State.Bonding }
        // the user rejects the pairing request
        broadcast(
            Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
        )
        assertEquals(BondResult.Failed, result.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun aReaderBehindTheWrapOfTheRingStillReadsEveryChunk() {
        // Two readers on one buffer; each push adds a one-byte chunk, and read() turns the chunk
        // back into its single value.
        val buffer = RoundBuffer()
        val fast = buffer.newReader()
        val slow = buffer.newReader()
        fun push(value: Int) = buffer.push(byteArrayOf(value.toByte()))
        fun read(reader: BufferReader) = buffer.read(reader)!!.copyOfRange()[0].toInt()

        // For values 0 to 4 both readers keep pace, one chunk each.
        for (i in 0..4) {
            push(i)
            assertEquals(i, read(fast))
            assertEquals(i, read(slow))
        }
        // the slow reader stops while the fast one goes round the end of the ring, until it grows
        for (i in 5..14) {
            push(i)
            // After this loop the slow reader has ten unread chunks, 5 to 14.
            assertEquals(i, read(fast))
        }
        // The slow reads run on another thread so that a blocked read fails the get after 5
        // seconds instead of hanging the test; the buffer is closed whether or not that happens.
        val slowReads = Executors.newSingleThreadExecutor().submit<List<Int>> { List(10) { read(slow) } }
        try {
            assertEquals((5..14).toList(), slowReads.get(5, TimeUnit.SECONDS))
        } finally {
            buffer.close()
        }
    }

    @Test
    fun twoLowEnergyScannersEachFindTheirOwnDevice() {
        val first = remoteDevice("00:11:22:33:44:88", BluetoothDevice.DEVICE_TYPE_LE)
        val second = remoteDevice("00:11:22:33:44:99", BluetoothDevice.DEVICE_TYPE_LE)
        val bluetooth = BluetoothImpl(context, Platform, BluetoothBroadcastsReceiver(), EventsLoop.create("scan-test"))
        bluetooth.start()
        // Each scanner is low energy and filtered to a single device address.
        fun scanner(device: BluetoothDevice) =
            bluetooth.scan(ScannerSettings.Builder(ScannerType.LowEnergy).address(device.address).build())

        scanner(first).use { firstScanner ->
            scanner(second).use { secondScanner ->
                val platform = shadowOf(adapter.bluetoothLeScanner)
                // LE scanning starts asynchronously, so wait until a platform callback is
                // registered before feeding results.
                awaitTrue { platform.scanCallbacks.isNotEmpty() }
                // both readers advertise before either scanner looks
                listOf(first, second).forEach {
                    // The four-argument ScanResult constructor is deprecated; the record is null,
                    // the RSSI is -50 and the timestamp is 0.
                    @Suppress("DEPRECATION")
                    val result = android.bluetooth.le.ScanResult(it, null, -50, 0)
                    // Both results go to the first registered platform callback, so each scanner
                    // gets only its own device through the address filter, not through a callback
                    // of its own.
                    platform.scanCallbacks.first().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                }
                // The second scanner is read first, so its result must not be held back behind the
                // first scanner's unread one.
                assertEquals(second.address, secondScanner.next(5, TimeUnit.SECONDS)!!.item.address)
                assertEquals(first.address, firstScanner.next(5, TimeUnit.SECONDS)!!.item.address)
            }
        }
    }
}
