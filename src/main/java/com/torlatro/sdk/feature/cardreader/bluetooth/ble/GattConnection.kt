/*
 * Declares the operations of one GATT connection and, through the companion invoked as a function,
 * opens it. Opening creates a dedicated handler thread, an executor and a callback wrapper that
 * share one Handler. The connection is returned once connectGatt has started.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.feature.cardreader.bluetooth.ConnectionLock
import com.torlatro.sdk.feature.cardreader.bluetooth.Service
import java.io.IOException

internal interface GattConnection {

    fun setOnShutdownCallback(callback: (() -> Unit)?)

    fun addUsage()

    fun releaseUsage()

    fun requestData(target: BluetoothGattCharacteristic)

    fun setNotificationsEnabled(target: BluetoothGattCharacteristic, isEnabled: Boolean)

    val isValid: Boolean

    fun writeData(target: BluetoothGattCharacteristic, data: ByteArray, writeType: Int)

    fun shutdown()

    /**
     * This getter may block, and it can fail with IOException or InterruptedException.
     */
    @get:Throws(IOException::class, InterruptedException::class)
    val services: List<Service>

    fun disable()

    companion object : (
        String,
        Context,
        BluetoothDevice,
        ConnectionLock,
        Boolean
    ) -> GattConnection {
        override fun invoke(
            name: String,
            context: Context,
            device: BluetoothDevice,
            connectionLock: ConnectionLock,
            requestBigMtu: Boolean
        ): GattConnection {

            // The thread is started before use because the looper taken next exists only after the
            // thread runs.
            val handlerThread = MonitoredThreads.handlerThread("$name-gatt-worker").apply {
                start()
            }

            val handler = Handler(handlerThread.looper)

            val gattExecutor = GattExecutorImpl(handler)

            val connection = GattConnectionImpl(
                device.address,
                gattExecutor,
                connectionLock,
                ServicesFactoryImpl(),
                requestBigMtu
            )

            // The connection object exists before connectGatt so that early callbacks have a
            // target. autoConnect is false, and a null BluetoothGatt becomes an IOException.
            GattCallbackWrapper(handler, connection).let {
                device.connectGatt(context, false, it) ?: throw IOException("Can't open GATT connection")
            }
            return connection
        }
    }
}
