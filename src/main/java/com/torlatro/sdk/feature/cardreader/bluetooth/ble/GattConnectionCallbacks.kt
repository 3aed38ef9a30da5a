/*
 * Declares the GATT events the connection receives from the wrapper. Characteristic events arrive
 * as a service, a UUID and a value rather than as a characteristic object. Read and write events
 * also carry the platform status code, which the connection checks against success.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.bluetooth
import java.util.UUID

/**
 * Created on first use as a child of the Bluetooth log, tagged GattWrapper; GattConnectionImpl
 * adds the device address.
 */
internal val Log.Companion.bluetoothGattWrapper: Log by lazy { Log.bluetooth["GattWrapper"] }

/**
 * The GATT callbacks, as [GattCallbackWrapper] hands them on.
 */
internal interface GattConnectionCallbacks {
    fun onCharacteristicChanged(service: BluetoothGattService?, uuid: UUID?, value: ByteArray?)

    fun onCharacteristicRead(status: Int, service: BluetoothGattService?, uuid: UUID?, value: ByteArray?)

    fun onCharacteristicWrite(status: Int, service: BluetoothGattService?, uuid: UUID?, value: ByteArray?)

    fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int)

    fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int)

    fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int)

    /**
     * Called on the binder thread, not on the connection's handler.
     */
    fun onMtuChanged(mtu: Int, status: Int)
}
