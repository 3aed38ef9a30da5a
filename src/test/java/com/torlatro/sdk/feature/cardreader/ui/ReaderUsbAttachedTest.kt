package com.torlatro.sdk.feature.cardreader.ui

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.RequestContainer
import com.torlatro.sdk.feature.cardreader.ui.readers.BondingFragment
import com.torlatro.sdk.feature.cardreader.ui.readers.usb.ReaderUsbDeviceAttachedActivity
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceConnectionWrapperImpl
import com.torlatro.sdk.feature.qrc.QrcTests
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ReaderUsbAttachedTest {
    private val app = CardReaderUiTests.app
    private val platformManager = app.getSystemService(android.hardware.usb.UsbManager::class.java)

    @After
    fun tearDown() = CardReaderUiTests.tearDown()

    /**
     * A V3 reader plugged in by USB: one interface with a bulk IN and a bulk OUT endpoint of 64 bytes.
     */
    private fun plugInReader(): android.hardware.usb.UsbDevice {
        val usbInterface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0).apply {
            setEndpoints(
                arrayOf(
                    UsbEndpoint(UsbConstants.USB_DIR_IN or 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    UsbEndpoint(UsbConstants.USB_DIR_OUT or 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                )
            )
        }
        val configuration = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(usbInterface)) }
        return android.hardware.usb.UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x2A29, 0xA6AA, 0, 0, 0, "maker", "PayPal Reader", "1.0", arrayOf(configuration),
            "serial", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "serial"
        }).also { shadowOf(platformManager).addOrUpdateUsbDevice(it, true) }
    }

    /**
     * The reader's answer to the device info request, in one packet of the endpoint's 64 bytes:
     * its serial number 0000123456, its model and its Bluetooth address.
     */
    private fun deviceInfo(): ByteArray {
        val model = "zalsaVel Card Reader Three".toByteArray()
        val data = byteArrayOf(0xC3.toByte(), 4, 0, 1, 0xE2.toByte(), 0x40, 0xC2.toByte(), model.size.toByte()) + model +
            byteArrayOf(0xD3.toByte(), 12) + "001122334477".toByteArray()
        return RequestContainer.wrap(CommandBuilder(1, 0x0101).data(data).build().rawData()).rawData().copyOf(64)
    }

    /**
     * The Crone commands of the request frames in [data]: a 6-byte header with the payload's size
     * in bytes 4 and 5, the
     * payload (a sequence byte, then the command) and a checksum.
     */
    private fun commands(data: ByteArray): List<Int> {
        fun at(i: Int) = data[i].toInt() and 0xFF
        val commands = mutableListOf<Int>()
        var offset = 0
        while (offset + 9 <= data.size) {
            commands += (at(offset + 7) shl 8) or at(offset + 8)
            offset += 7 + ((at(offset + 4) shl 8) or at(offset + 5))
        }
        return commands
    }

    @Test
    fun anAttachedReaderIsDirectlyPairedFromTheReadersScreen() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The direct pair needs the phone's location on, and a network.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
        CardReaderUiTests.initSdk()
        val plugged = plugInReader()

        // The system's intent for the plugged reader.
        val attached = Robolectric.buildActivity(
            ReaderUsbDeviceAttachedActivity::class.java,
            Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, plugged),
        ).setup().get()
        // The reader answers what it is once the phone has connected to it and waits for its answer.
        val usb = UsbManager.create(app)
        val reader = QrcTests.await { usb.getConnectedDevices().value.singleOrNull() }
        fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
        val connection = (usb.field("deviceConnections") as Map<*, *>)[reader]!!
        val platform = shadowOf((connection.field("connectionWrapper") as UsbDeviceConnectionWrapperImpl).connection)
        QrcTests.await { runCatching { platform.writeIncomingData(deviceInfo()) }.getOrNull() }

        // The attached screen hands the reader to the readers screen as a direct pair link.
        QrcTests.await { attached.isFinishing.takeIf { it } }
        val next = shadowOf(attached).nextStartedActivity
        val readers = QrcTests.launch(next)
        // The reader's Bluetooth address is known: the readers screen goes straight to bonding it,
        // over the USB link, which starts the key exchange. This reader answers no more, so the
        // bonding goes no further.
        QrcTests.await { QrcTests.fragment<BondingFragment>(readers) }
        val sent = ByteArrayOutputStream()
        QrcTests.await {
            platform.outgoingDataStream.run { while (available() > 0) sent.write(read()) }
            commands(sent.toByteArray()).takeIf { it.size == 2 }
        }.let { assertEquals(listOf(0x0101, 0x0801), it) }
    }
}
