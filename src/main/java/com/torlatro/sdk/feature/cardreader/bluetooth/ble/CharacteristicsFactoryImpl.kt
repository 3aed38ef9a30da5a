/*
 * Builds the concrete characteristics for a GATT connection and holds the behaviour they all
 * share. Each private subclass only chooses a buffer, whether opening a reader turns on
 * notifications, and the write payload size, then exposes openReader, openWriter or both. Every
 * reader and writer counts as a usage of the connection, so closing the last one can shut it down.
 * The connection feeds results back through deliverValue, deliverWriteFinished and deliverError,
 * which reach the buffer and the shared writer.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueReader
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.DataBuffer
import com.torlatro.sdk.feature.cardreader.bluetooth.DataWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.RoundBuffer
import com.torlatro.sdk.feature.cardreader.bluetooth.SharedBuffer
import com.torlatro.sdk.feature.cardreader.bluetooth.SharedDataWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.StreamableCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.WritableCharacteristic
import com.torlatro.sdk.io.DataChunk
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Notified values go to a [RoundBuffer] that every reader walks on its own; read values go to a
 * [SharedBuffer] that asks the device for a new value on each read.
 */
internal class CharacteristicsFactoryImpl(private val connection: GattConnection) : CharacteristicsFactory {

    override fun createStreamableWritable(characteristic: BluetoothGattCharacteristic, repeatLastChunk: Boolean, mtu: Int): BleCharacteristic =
        StreamableWritable(characteristic, connection, RoundBuffer(repeatLastChunk), true, mtu)

    override fun createStreamable(characteristic: BluetoothGattCharacteristic, repeatLastChunk: Boolean): BleCharacteristic =
        Streamable(characteristic, connection, RoundBuffer(repeatLastChunk), true)

    /**
     * Reuses the notify-and-write class with a read-on-demand buffer and notify false, so opening
     * a reader never writes the notification descriptor.
     */
    override fun createReadableWriteable(characteristic: BluetoothGattCharacteristic, mtu: Int): BleCharacteristic =
        StreamableWritable(characteristic, connection, readBuffer(characteristic), false, mtu)

    override fun createWritable(characteristic: BluetoothGattCharacteristic, mtu: Int): BleCharacteristic =
        Writable(characteristic, connection, mtu)

    override fun createReadable(characteristic: BluetoothGattCharacteristic): BleCharacteristic =
        Streamable(characteristic, connection, readBuffer(characteristic), false)

    /**
     * Each time the shared buffer wants a fresh value it queues a GATT read, and the value comes
     * back through onCharacteristicRead, deliverValue and push.
     */
    private fun readBuffer(characteristic: BluetoothGattCharacteristic) =
        SharedBuffer { connection.requestData(characteristic) }

    private class StreamableWritable(
        target: BluetoothGattCharacteristic,
        connection: GattConnection,
        buffer: DataBuffer,
        notify: Boolean,
        mtu: Int,
    ) : BleCharacteristicImpl(target, connection, buffer, notify, mtu), StreamableCharacteristic, WritableCharacteristic {
        override fun newReader() = openReader()

        override fun newWriter() = openWriter()
    }

    /**
     * An mtu of 0 is passed because this class never opens a writer.
     */
    private class Streamable(
        target: BluetoothGattCharacteristic,
        connection: GattConnection,
        buffer: DataBuffer,
        notify: Boolean,
    ) : BleCharacteristicImpl(target, connection, buffer, notify, 0), StreamableCharacteristic {
        override fun newReader() = openReader()
    }

    /**
     * The null buffer makes deliverValue a no-op here; openReader would fail its checkNotNull, but
     * this class never calls it.
     */
    private class Writable(
        target: BluetoothGattCharacteristic,
        connection: GattConnection,
        mtu: Int,
    ) : BleCharacteristicImpl(target, connection, null, false, mtu), WritableCharacteristic {
        override fun newWriter() = openWriter()
    }
}

/**
 * Each reader and writer counts as a usage of the GATT connection until it is closed.
 */
internal abstract class BleCharacteristicImpl(
    private val target: BluetoothGattCharacteristic,
    private val connection: GattConnection,
    private val buffer: DataBuffer?,
    private val notify: Boolean,
    private val mtu: Int,
) : BleCharacteristic {

    override val uuid: UUID = target.uuid

    /**
     * A piece is handed to the connection and the next one waits until the device confirms it.
     */
    private val writer: DataWriter = SharedDataWriter { _, data, from, to ->
        connection.writeData(target, data.copyOfRange(from, to), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        // Returning false, where the socket writer in ConnectionImpl returns true, goes with the
        // piece staying pending until deliverWriteFinished calls verify.
        false
    }

    protected fun openReader(): CharacteristicValueReader {
        // Throws IllegalStateException for a characteristic built without a buffer.
        val buffer = checkNotNull(buffer)
        // The usage is counted before notifications are requested, so the count is above zero
        // while the request is queued; each new reader queues the descriptor write again.
        connection.addUsage()
        if (notify) {
            connection.setNotificationsEnabled(target, true)
        }
        val reader = buffer.newReader()
        return object : CharacteristicValueReader {
            private val isClosed = AtomicBoolean(false)

            override fun read(): DataChunk? = buffer.read(reader)

            override fun close() {
                // The flag turns a second close into a no-op, so the connection's usage count
                // drops only once for each reader.
                if (isClosed.compareAndSet(false, true)) {
                    buffer.closeReader(reader)
                    connection.releaseUsage()
                }
            }
        }
    }

    protected fun openWriter(): CharacteristicValueWriter {
        connection.addUsage()
        // The lambda leaves it to CharacteristicValueWriterImpl to give back the usage taken
        // above.
        return CharacteristicValueWriterImpl(writer, mtu) { connection.releaseUsage() }
    }

    override fun deliverError(error: Throwable) {
        // A failed read or write for this UUID fails both the readers and the writer, because both
        // share this one error path.
        buffer?.error(error)
        writer.error(error)
    }

    override fun deliverValue(value: ByteArray) {
        buffer?.push(value)
    }

    override fun deliverWriteFinished() {
        writer.verify()
    }

    override fun close() {
        buffer?.close()
        writer.close()
    }
}
