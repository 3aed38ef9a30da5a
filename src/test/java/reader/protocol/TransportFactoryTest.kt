package reader.protocol

import app.ble.BleUuids
import com.fenvevo.reader.core.model.ConnectionMode
import com.fenvevo.reader.core.model.ReaderParameters
import com.fenvevo.reader.core.pinplus.transport.BtSmartAirTransport
import com.fenvevo.reader.core.pinplus.transport.BtSmartPinPlusTransport
import com.fenvevo.reader.core.pinplus.transport.UsbCableTransport
import com.fenvevo.reader.core.transport.TransportListener
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID

class TransportFactoryTest {

    private val listener = object : TransportListener {
        override fun onTransportReady() = Unit
        override fun onReceive(bytes: ByteArray) = Unit
        override fun onFatalTransportError() = Unit
        override fun onTransportDisconnected() = Unit
        override fun onMessageSent() = Unit
        override fun onReaderSleeping(isSleeping: Boolean) = Unit
        override fun installInitTimeout() = Unit
        override fun cancelInitTimeout() = Unit
    }

    private fun create(mode: ConnectionMode, service: UUID) =
        TransportFactory.createTransport(null, listener, ReaderParameters(mode, service), null, null)

    @Test
    fun serviceFamilyThenConnectionModePickTheTransport() {
        val unknown = UUID.fromString("00000000-0000-0000-0000-000000000001")
        assertTrue(create(ConnectionMode.BLUETOOTH_SMART, BleUuids.extraServiceUuid) is BtSmartPinPlusTransport)
        assertTrue(create(ConnectionMode.BLUETOOTH_SMART, BleUuids.primaryServiceUuid) is BtSmartAirTransport)
        assertTrue(create(ConnectionMode.CABLE, BleUuids.quinaryServiceUuid) is UsbCableTransport)
        assertTrue(create(ConnectionMode.CABLE, unknown) is UsbCableTransport)
        assertThrows(IllegalStateException::class.java) { create(ConnectionMode.CABLE, BleUuids.extraServiceUuidAlt) }
        assertThrows(IllegalStateException::class.java) { create(ConnectionMode.BLUETOOTH_SMART, unknown) }
    }
}
