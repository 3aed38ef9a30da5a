/*
 * Connects to a BluetoothDevice over the LE transport by pairing a new GattCallbackWrapper with
 * connectGatt, then suspending on the callback's connect result. On success the gatt and its
 * callback pass together to GattWrapperImpl. If connectGatt returns null, only the callback is
 * closed. On a false result or cancellation, the callback is closed and the gatt is disconnected
 * and closed.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattCallbackWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt.GattWrapperImpl
import java.util.concurrent.CancellationException

@SuppressLint("MissingPermission")
internal class DeviceWrapperImpl(
    private val context: Context,
    private val device: BluetoothDevice,
) : DeviceWrapper {

    override val address get() = device.address

    /**
     * Falls back to an empty string when the platform reports no name.
     */
    override val name: String get() = device.name ?: ""

    override suspend fun connect(): GattWrapper? {
        val callback = GattCallbackWrapper(context)
        // autoConnect is false, so a direct connection attempt is made.
        val gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        if (gatt == null) {
            callback.close()
            return null
        }
        try {
            val connected = callback.getConnectDisconnectResult { true }
            if (connected) return GattWrapperImpl(gatt, callback)
            callback.close()
            gatt.disconnect()
            gatt.close()
            return null
        } catch (e: CancellationException) {
            // Release the connection before propagating cancellation
            callback.close()
            gatt.disconnect()
            gatt.close()
            throw e
        }
    }

}
