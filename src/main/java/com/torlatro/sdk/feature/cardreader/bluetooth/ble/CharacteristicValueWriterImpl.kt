/*
 * Passes each data chunk and the MTU to a DataWriter until closed, then gives the connection usage
 * back exactly once.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.DataWriter
import com.torlatro.sdk.io.DataChunk
import java.util.concurrent.atomic.AtomicBoolean

internal class CharacteristicValueWriterImpl(
    private var writer: DataWriter?,
    private val mtu: Int,
    private val releaseUsage: () -> Unit
) : CharacteristicValueWriter {
    private val isClosed = AtomicBoolean(false)

    override fun close() {
        // compareAndSet lets only the first close, even a concurrent one, release the usage. Later
        // writes do nothing because the writer is then null.
        if (isClosed.compareAndSet(false, true)) {
            writer = null
            releaseUsage()
        }
    }

    override fun write(data: DataChunk) {
        writer?.write(data, mtu)
    }
}
