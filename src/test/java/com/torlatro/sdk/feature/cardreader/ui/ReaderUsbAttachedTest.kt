/*
 * Pairs a V3 reader plugged in over USB, from the system's attach intent to the screen that shows
 * the pairing code. UsbReader plays the reader on the platform's USB connection: serve copies what
 * the phone wrote, cuts it into frames, answers each one and feeds the replies back in 64-byte
 * packets. The reader answers only inside serve, so the test calls it every time it waits. The
 * attached activity finishes and starts the readers screen, which bonds over USB. The test then
 * checks that the code shown equals the one UsbReader computes from the same keys and nonces.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.RequestContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsSecretGeneratorImpl
import com.torlatro.sdk.feature.cardreader.ui.readers.BondingCodeFragment
import com.torlatro.sdk.feature.cardreader.ui.readers.usb.ReaderUsbDeviceAttachedActivity
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceConnectionWrapperImpl
import com.torlatro.sdk.feature.cardreader.usb.UsbTransportTest
import com.torlatro.sdk.feature.qrc.QrcTests
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsbDeviceConnection

@RunWith(RobolectricTestRunner::class)
class ReaderUsbAttachedTest {
    private val app = CardReaderUiTests.app

    @After
    fun tearDown() = CardReaderUiTests.tearDown()

    /**
     * The V3 reader at the other end of the USB link [platform]: it answers each request frame
     * that the phone wrote, in packets of the endpoint's 64 bytes, under the request's sequence.
     * It tells what it is (serial 0000123456, its model and Bluetooth address) and plays its side
     * of the key exchange; any other request it acknowledges.
     */
    private class UsbReader(private val platform: ShadowUsbDeviceConnection) {
        val secrets = DatecsSecretGeneratorImpl()
        // The phone's public key and nonce, kept from its requests so that code() can hash them.
        var phoneKey = byteArrayOf()
        var phoneNonce = byteArrayOf()
        // sent holds everything the phone has written so far, and read is how much of it has been
        // answered. A frame cut off at the end stays in sent until a later serve completes it.
        private val sent = ByteArrayOutputStream()
        private var read = 0
        // Reply packets the phone has not taken yet.
        private val packets = ArrayDeque<ByteArray>()

        /**
         * Answers what the phone wrote since the last call.
         */
        fun serve() {
            // Drains the platform's outgoing stream into sent. data is a fresh copy of every byte
            // ever written, and read is the offset just past the last whole frame.
            platform.outgoingDataStream.run { while (available() > 0) sent.write(read()) }
            val data = sent.toByteArray()
            fun at(i: Int) = data[i].toInt() and 0xFF
            // A frame: a 6-byte header with the command's size in bytes 4 and 5, the command and a checksum.
            while (read + 6 <= data.size && read + 7 + ((at(read + 4) shl 8) or at(read + 5)) <= data.size) {
                // A frame counts only when its 6-byte header and all 7 + size bytes are there.
                // With size bytes 0x00 and 0x0A, the frame is 17 bytes, its command lies in bytes
                // read + 6 to read + 15, and read then moves on by 17.
                val size = (at(read + 4) shl 8) or at(read + 5)
                answer(data.copyOfRange(read + 6, read + 6 + size))
                read += 7 + size
            }
            // A packet can be written only while the phone has a read waiting; otherwise the write
            // fails. Packets stay queued in order and go out on later calls.
            while (packets.isNotEmpty() && runCatching { platform.writeIncomingData(packets.first()) }.isSuccess) packets.removeFirst()
        }

        /**
         * A command: its sequence, the command (2 bytes), the status, its data's size (2 bytes), the data.
         */
        private fun answer(command: ByteArray) {
            // The code is bytes 1 and 2, high byte first. The data is as many bytes as bytes 4 and
            // 5 give, starting at offset 6.
            val code = ((command[1].toInt() and 0xFF) shl 8) or (command[2].toInt() and 0xFF)
            val data = command.copyOfRange(6, 6 + (((command[4].toInt() and 0xFF) shl 8) or (command[5].toInt() and 0xFF)))
            val reply = when (code) {
                // Asked what it is, the reader answers with tagged fields. The length byte before
                // the model name is computed from the string.
                0x0101 -> "zalsaVel Card Reader Three".toByteArray().let { model ->
                    byteArrayOf(0xC3.toByte(), 4, 0, 1, 0xE2.toByte(), 0x40, 0xC2.toByte(), model.size.toByte()) + model +
                        byteArrayOf(0xD3.toByte(), 12) + "001122334477".toByteArray()
                }
                // Start pairing: a flag, the key's type and size, the phone's key; the reader's key back.
                0x0801 -> {
                    // The phone's key starts after the first 3 bytes of the data. remotePublicKey
                    // must accept it, or check fails. The reply is 1 and 64, followed by the
                    // reader's key.
                    phoneKey = data.copyOfRange(3, data.size)
                    check(secrets.remotePublicKey(phoneKey))
                    byteArrayOf(1, 64) + secrets.publicKey
                }
                // Answers with the reader's confirm value from secrets.
                0x0802 -> secrets.confirmValue()
                // Keeps the phone's whole data as its nonce and answers with the reader's own
                // nonce.
                0x0803 -> {
                    phoneNonce = data
                    secrets.nonce
                }
                else -> byteArrayOf()
            }
            // The reply carries the request's sequence byte and code, so the phone can match it to
            // its request.
            val frame = RequestContainer.wrap(CommandBuilder(command[0].toShort(), code).data(reply).build().rawData()).rawData()
            // Replies are cut into 64-byte packets, and the last one is padded with zeros. A
            // 150-byte frame gives 64 bytes, 64 bytes, and 22 bytes plus 42 zeros.
            frame.toList().chunked(64).forEach { packets += it.toByteArray().copyOf(64) }
        }

        /**
         * The code both sides show: from the keys and nonces, the phone's before the reader's.
         */
        fun code(): String = Mac.getInstance("HmacSHA256").run {
            // HMAC-SHA256, keyed by the phone's nonce, over the phone's key, the reader's key and
            // the reader's nonce, in that order. The digest's first 4 bytes are read as an
            // unsigned big-endian number, taken modulo 1,000,000 and padded to 6 digits. So 42
            // becomes "000042" and is shown as "000 042".
            init(SecretKeySpec(phoneNonce, "HmacSHA256"))
            listOf(phoneKey, secrets.publicKey, secrets.nonce).forEach { update(it) }
            ((ByteBuffer.wrap(doFinal()).int.toLong() and 0xFFFFFFFFL) % 1_000_000).toString().padStart(6, '0')
        }.let { "${it.take(3)} ${it.drop(3)}" }
    }

    @Test
    fun anAttachedReaderIsDirectlyPairedFromTheReadersScreen() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The direct pair needs the phone's location on, and a network.
        QrcTests.onlineAndLocated()
        // The SDK starts only after Bluetooth, network and location are set up.
        CardReaderUiTests.initSdk()
        val plugged = UsbTransportTest.plugIn("/dev/bus/usb/001/002", 0x2A29, 0xA6AA, "PayPal Reader")

        // The system's intent for the plugged reader.
        val attached = Robolectric.buildActivity(
            ReaderUsbDeviceAttachedActivity::class.java,
            Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, plugged),
        ).setup().get()
        // The reader answers what it is once the phone has connected to it and waits for its answer.
        val usb = UsbManager.create(app)
        // The manager's connected device appears once the attached activity has connected.
        // Reflection then reaches private fields to get the platform connection that UsbReader
        // needs.
        val reader = QrcTests.await { usb.getConnectedDevices().value.singleOrNull() }
        fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
        val connection = (usb.field("deviceConnections") as Map<*, *>)[reader]!!
        val platform = shadowOf((connection.field("connectionWrapper") as UsbDeviceConnectionWrapperImpl).connection)
        val usbReader = UsbReader(platform)

        // The attached screen hands the reader to the readers screen as a direct pair link.
        QrcTests.await { usbReader.serve(); attached.isFinishing.takeIf { it } }
        // The activity that the attached screen started is taken from its shadow and launched as
        // the readers screen.
        val next = shadowOf(attached).nextStartedActivity
        val readers = QrcTests.launch(next)
        // The reader's Bluetooth address is known: the readers screen goes straight to bonding it,
        // over the USB link. Phone and reader swap their keys and nonces, and the screen shows the
        // code to compare with the reader's. (This reader confirms nothing on its side, and plays no
        // encrypted channel: the bonding goes no further.)
        QrcTests.await { usbReader.serve(); QrcTests.fragment<BondingCodeFragment>(readers) }
        // Finding a shown view with UsbReader's code checks that both sides derived the same code.
        CardReaderUiTests.view(readers, usbReader.code())
    }
}
