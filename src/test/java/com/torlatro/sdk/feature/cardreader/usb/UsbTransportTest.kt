/*
 * Tests the SDK's USB transport on Robolectric's USB manager. It covers a dock's connect, write,
 * read and close; attach and detach events, with a detached reader disconnected; and the feature
 * flags along with the analytics report of a disconnection. plugIn registers a device with the
 * platform manager, which UsbManager then lists. platformConnection reaches the platform
 * connection behind an open device by reflection, and answer writes a device's reply once the
 * connection has a read waiting. Every device has one interface with 64-byte bulk endpoints, so
 * data moves in 64-byte packets.
 */
package com.torlatro.sdk.feature.cardreader.usb

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import androidx.test.core.app.ApplicationProvider
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceConnectionWrapperImpl
import java.io.DataInputStream
import java.lang.reflect.Proxy
import java.util.Collections
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsbDeviceConnection

@RunWith(RobolectricTestRunner::class)
class UsbTransportTest {

    /**
     * A subclass declared here so that Robolectric can build it with an attach intent.
     */
    class AttachedActivity : UsbDeviceAttachedActivity()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val platformManager = context.getSystemService(android.hardware.usb.UsbManager::class.java)


    /**
     * The platform connection behind the manager's open connection to [device].
     */
    private fun UsbManager.platformConnection(device: UsbDevice): ShadowUsbDeviceConnection {
        /**
         * Reads private fields by name: the manager's deviceConnections map, then the connection's
         * connectionWrapper. Renaming either field breaks the lookup, and a missing entry fails on
         * the !!.
         */
        fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
        val connection = (field("deviceConnections") as Map<*, *>)[device]!!
        return shadowOf((connection.field("connectionWrapper") as UsbDeviceConnectionWrapperImpl).connection)
    }

    /**
     * The device answers once the connection's first read request is queued. The platform's
     * stand-in fills a request only with a whole packet of the endpoint's 64 bytes.
     */
    private suspend fun ShadowUsbDeviceConnection.answer(data: ByteArray) {
        // Retries every 10 ms while the write fails because no read request is waiting yet. After
        // 5 seconds, withTimeout throws and the test fails.
        withTimeout(5000) {
            while (runCatching { writeIncomingData(data) }.isFailure) delay(10)
        }
    }

    @Test
    fun aDockIsSetUpOnConnectAndCarriesDataBothWays() = runBlocking {
        // Plugged in with these ids, the device is reported by getAttachedDevices as a dock.
        plugIn("/dev/bus/usb/001/002", 1027, 24577, "PayPal Reader Dock - White")
        val manager = UsbManager.create(context)

        val dock = manager.getAttachedDevices().single()
        assertTrue(dock.isDock)
        // Started undispatched, so the collector begins running on this thread at once, before
        // connect is called.
        val connected = async(start = CoroutineStart.UNDISPATCHED) { manager.getDeviceConnectionEvents().first() }
        assertTrue(manager.connect(dock))
        assertEquals(DeviceConnectionEvent.Connected(dock), connected.await())
        assertEquals(setOf(dock), manager.getConnectedDevices().value)
        assertNotNull(manager.attachmentSessionId(dock))

        val usb = manager.platformConnection(dock)
        // 150 bytes go out as packets of 64, 64 and 22
        val request = ByteArray(150) { it.toByte() }
        assertTrue(manager.write(dock, request))
        val sent = ByteArray(150).also { DataInputStream(usb.outgoingDataStream).readFully(it) }
        assertArrayEquals(request, sent)

        // the FT232R chip puts two modem status bytes before each packet
        val packet = ByteArray(64) { (it + 100).toByte() }
        usb.answer(packet)
        assertArrayEquals(packet.copyOfRange(2, 64), manager.read(dock))

        manager.close(dock)
        assertEquals(emptySet<UsbDevice>(), manager.getConnectedDevices().value)
    }

    @Test
    fun attachAndDetachBecomeEventsAndADetachedReaderIsDisconnected() = runBlocking {
        val plugged = plugIn("/dev/bus/usb/001/003", 0x2A29, 0xA6AA, "PayPal Reader")
        val manager = UsbManager.create(context)
        // Collects the first two attachment events, and is started at once so that neither is
        // missed.
        val events = async(start = CoroutineStart.UNDISPATCHED) { manager.getDeviceAttachmentEvents().take(2).toList() }

        val activity = Robolectric.buildActivity(
            AttachedActivity::class.java,
            Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, plugged),
        ).create().get()
        val reader = activity.attachedUsbDevice!!
        assertEquals(UsbDeviceType.Default, reader.type)
        assertTrue(manager.connect(reader))
        // a reader without the dock chip hands its packets on whole
        val packet = ByteArray(64) { it.toByte() }
        // For a reader, read gives back all 64 bytes.
        manager.platformConnection(reader).answer(packet)
        assertArrayEquals(packet, manager.read(reader))

        // The device leaves the platform's list before the detach intent reaches the receiver.
        shadowOf(platformManager).removeUsbDevice(plugged)
        UsbDeviceDetachedReceiver().onReceive(
            context,
            Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, plugged),
        )
        // Waits until the manager has dropped the connection after the detach.
        withTimeout(5000) { manager.waitUntilDisconnection(reader) }

        assertEquals(listOf(DeviceAttachmentEvent.Attached(reader), DeviceAttachmentEvent.Detached(reader)), events.await())
        // Detaching also ends the reader's attachment session.
        assertNull(manager.attachmentSessionId(reader))
    }

    @Test
    fun betaFeaturesTurnOnTheUsbFlagsAndDisconnectionsAreReported() = runBlocking {
        val flags = UsbFeatureManager.create()
        // The config's beta features hold only the V2 transport flag.
        UsbFeatureManager.onUserConfigReady(context, MutableState.create(userConfig(setOf(FEATURE_USB_TRANSPORT_V2))))
        // The flag turns on later, so its first true value is awaited. The multi-connection flag
        // stays off.
        withTimeout(5000) { flags.usbTransportFeatureV2.first { it } }
        assertFalse(flags.multiConnectionFeature.value)

        // Synchronized because the test polls the list while the analytics add to it.
        val dispatched = Collections.synchronizedList(mutableListOf<Analytics.Event>())
        val manager = UsbManager.create(context)
        UsbManagerAnalytics.create(manager, object : Analytics {
            override fun dispatch(event: Analytics.Event) {
                dispatched += event
            }
        }).start()
        // The manager's single attached device is used, not the platform object that plugIn
        // returns.
        val reader = plugIn("/dev/bus/usb/001/004", 0x2A29, 0xA6AB, "PayPal Reader")
            .let { manager.getAttachedDevices().single() }
        // connecting is not reported, closing is
        assertTrue(manager.connect(reader))
        manager.close(reader)

        // Polls every 10 ms until an event arrives. single then requires that exactly one was
        // dispatched.
        withTimeout(5000) { while (dispatched.isEmpty()) delay(10) }
        val event = dispatched.single() as Gdp.Event
        assertEquals(listOf("CardReader", "Usb", "Background", "Disconnected"), listOf(event.service, event.feature, event.scope, event.action))
    }

    private fun userConfig(betaFeatures: Set<String>): UserConfig {
        // A dynamic proxy for UserInfo. getBetaFeatures returns the given set and every other
        // method returns null, so only methods that return objects may be called on it.
        val userInfo = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UserInfo::class.java)) { _, method, _ ->
            if (method.name == "getBetaFeatures") betaFeatures else null
        } as UserInfo
        return object : UserConfig {
            override val userInfo = userInfo
            override val userInfoHash = ""
            override val transactionConfigHash = ""
            /**
             * Throws if read, so only the user info may be used from this config.
             */
            override val transactionConfig: TransactionConfig get() = error("not used")
        }
    }

    companion object {
        /**
         * A device with one interface that has a bulk IN and a bulk OUT endpoint of 64 bytes.
         */
        fun plugIn(name: String, vendorId: Int, productId: Int, productName: String): android.hardware.usb.UsbDevice {
            // Endpoint 1 is IN and endpoint 2 is OUT, both bulk with 64-byte packets, on one
            // vendor-specific interface.
            val usbInterface = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0).apply {
                setEndpoints(
                    arrayOf(
                        UsbEndpoint(UsbConstants.USB_DIR_IN or 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                        UsbEndpoint(UsbConstants.USB_DIR_OUT or 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    )
                )
            }
            val configuration = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(usbInterface)) }
            // The serial reader stub answers "serial" for any package. The built device is added
            // to the platform manager with permission granted, so UsbManager lists it and can open
            // it.
            return android.hardware.usb.UsbDevice.Builder(
                name, vendorId, productId, 0, 0, 0, "maker", productName, "1.0", arrayOf(configuration),
                "serial", false, false, false, false, false,
            ).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "serial"
            }).also { shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(android.hardware.usb.UsbManager::class.java)).addOrUpdateUsbDevice(it, true) }
        }
    }
}
