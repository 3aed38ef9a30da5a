/*
 * Contract for an open USB serial link: live state, a channel of received bytes, chip setup,
 * asynchronous writes and teardown.
 */
package com.torlatro.sdk.feature.cardreader.usb.connection

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow

internal interface UsbDeviceConnection {
    val connectedState: StateFlow<Boolean>
    val dataChannel: Channel<ByteArray>

    fun initChip(): Boolean

    suspend fun close()

    fun write(data: ByteArray): Deferred<Boolean>
}
