/*
 * Takes the coroutine-based LE client from createBluetoothLe through one whole session on
 * Robolectric's shadow Bluetooth stack. The test grants permissions, enables the adapter and sets
 * up a device whose GATT connection adds one service with a notifying characteristic and comes up
 * after a delay on a separate thread. It then scans by service UUID and feeds a result built by
 * advertising, connects, writes, enables notifications and reads one notification back. Last, it
 * disconnects and checks that the GATT is closed. Every wait is bounded by withTimeout, so a
 * missing callback fails the test instead of hanging it.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import androidx.test.core.app.ApplicationProvider
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.Device
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResultType
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.Service
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.Characteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.descriptor.Descriptor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothLeTest {

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    private val serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    private val notificationUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * An advertisement that lists one 128-bit service UUID, least significant byte first.
     */
    private fun advertising(service: UUID): ScanRecord {
        // Writes the low 64 bits and then the high 64 bits, each little-endian, so the 16 bytes
        // run from the UUID's least significant byte to its most significant.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        // The leading length 17 counts the type byte after it plus the 16 UUID bytes, giving one
        // advertising structure of 18 bytes.
        return ScanRecord.parseFromBytes(byteArrayOf(17, 0x07) + uuid)
    }

    @Test
    fun scansConnectsWritesReadsNotificationsAndDisconnects() = runBlocking {
        shadowOf(context).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        shadowOf(adapter).setEnabled(true)
        val channel = BluetoothGattCharacteristic(
            UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
        ).apply {
            addDescriptor(
                BluetoothGattDescriptor(
                    notificationUuid,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                )
            )
            // Gives the characteristic a value before any write or notification.
            @Suppress("DEPRECATION")
            value = byteArrayOf(0)
        }
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(channel)
        }
        val reader = adapter.getRemoteDevice("00:11:22:33:44:77")
        // On connection the interceptor adds the service and allows notifications, then connects
        // from a new thread after 300 ms.
        shadowOf(reader).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).allowCharacteristicNotification(channel)
            // the link comes up a moment after the connection attempt, as on a device
            Thread {
                Thread.sleep(300)
                gatt.connect()
            }.start()
        }
        val bluetooth = createBluetoothLe(context)

        // Under runBlocking the async body only runs once this coroutine suspends, which the delay
        // loop below allows. first() then suspends until a matching result arrives.
        val found = async { bluetooth.scan(setOf(Service(serviceUuid.toString()))).first() }
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Polls in 10 ms steps for the scan callback, giving up after 5000 ms with
        // TimeoutCancellationException.
        withTimeout(5000) { while (scanner.scanCallbacks.isEmpty()) delay(10) }
        scanner.scanCallbacks.single().onScanResult(
            ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
            @Suppress("DEPRECATION") ScanResult(reader, advertising(serviceUuid), -50, 0),
        )
        val result = withTimeout(5000) { found.await() }
        // The first event for a new device is Added, with its address and the service UUIDs parsed
        // from the advertisement.
        assertEquals(ScanResultType.Added to reader.address, result.type to result.address)
        assertEquals(listOf(serviceUuid.toString()), result.services)

        val device = Device(result.address)
        val data = Characteristic(channel.uuid.toString())
        // connect has to wait out the 300 ms delay of the interceptor's thread, well inside the
        // 5000 ms limit.
        assertTrue(withTimeout(5000) { bluetooth.connect(device) })
        val gatt = shadowOf(reader).bluetoothGatts.single()

        val request = ByteArray(30) { it.toByte() }
        assertTrue(bluetooth.write(device, data, request))
        // latestWrittenBytes equal to all 30 bytes shows the request went out in a single write.
        assertArrayEquals(request, shadowOf(gatt).latestWrittenBytes)

        assertTrue(bluetooth.setNotificationsEnabled(device, data, Descriptor(notificationUuid.toString()), true))
        // Enabling notifications must write ENABLE_NOTIFICATION_VALUE into the descriptor found by
        // notificationUuid.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, channel.getDescriptor(notificationUuid).value)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, channel, "pong".toByteArray())
        // read must give the bytes of the notification, not the initial one-byte value.
        assertArrayEquals("pong".toByteArray(), bluetooth.read(device, data))

        bluetooth.disconnect(device)
        // The wait for the disconnection comes before the check that the GATT is closed.
        withTimeout(5000) { bluetooth.waitUntilDisconnection(device) }
        assertTrue(shadowOf(gatt).isClosed)
    }
}
