/*
 * Declares the classic Bluetooth characteristic: one RFCOMM stream that can be read and written,
 * is closed as a whole, and is told about link changes.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.StreamableCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.WritableCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.bluetooth
import java.io.Closeable

internal val Log.Companion.bluetoothClassicCharacteristic: Log by lazy { Log.bluetooth["ClassicCharacteristic"] }

/**
 * An RFCOMM channel to one service record of the device.
 */
internal interface ClassicCharacteristic : StreamableCharacteristic, WritableCharacteristic, Closeable {
    /**
     * ClassicPeripheralImpl forwards each link change to every characteristic it has built.
     */
    fun onLinkStateChanged(state: Int)
}
