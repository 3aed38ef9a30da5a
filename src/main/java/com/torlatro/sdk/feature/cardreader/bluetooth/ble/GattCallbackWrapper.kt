/*
 * Adapts the platform GATT callback by logging each event and posting it to a Handler.
 * GattConnectionCallbacks therefore receives characteristic, connection, service and descriptor
 * events on the handler's thread, in the order they were posted. The deprecated overloads read the
 * bytes from the characteristic object, while the API 33 overloads receive them as an argument;
 * both lead to the same callback methods. MTU changes are the one event not posted.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.annotation.TargetApi
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import com.torlatro.sdk.commons.util.Log

internal class GattCallbackWrapper(
    private val handler: Handler,
    private val callback: GattConnectionCallbacks
) : BluetoothGattCallback() {
    @Suppress("OverridingDeprecatedMember")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?
    ) {
        Log.bluetoothGattWrapper.d("Characteristic changed: ${characteristic?.uuid} device: ${gatt?.device?.address}")
        // The value is read now rather than inside the posted task, because the characteristic
        // object's value field can be replaced by a later event before the handler runs.
        val value = characteristic?.value
        handler.post {
            callback.onCharacteristicChanged(
                characteristic?.service,
                characteristic?.uuid,
                value
            )
        }
    }

    @Suppress("OverridingDeprecatedMember")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        Log.bluetoothGattWrapper.d("Characteristic read: ${characteristic?.uuid} device: ${gatt?.device?.address}")
        val value = characteristic?.value
        handler.post {
            callback.onCharacteristicRead(status, characteristic?.service, characteristic?.uuid, value)
        }
    }

    /**
     * No value capture is needed here, since the bytes arrive as a separate array argument.
     */
    @TargetApi(33)
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        Log.bluetoothGattWrapper.d("Characteristic changed v2: ${characteristic.uuid} device: ${gatt.device?.address }")
        handler.post {
            callback.onCharacteristicChanged(
                characteristic.service,
                characteristic.uuid,
                value
            )
        }
    }

    @TargetApi(33)
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        Log.bluetoothGattWrapper.d("Characteristic read v2: ${characteristic.uuid} device: ${gatt.device?.address }")
        handler.post {
            callback.onCharacteristicRead(status, characteristic.service, characteristic.uuid, value)
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        // The value is captured before posting for the same reason as in the read and change
        // handlers. The status is passed on unchanged for the callback to judge success.
        val value = characteristic?.value
        handler.post {
            callback.onCharacteristicWrite(status, characteristic?.service, characteristic?.uuid, value)
        }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        Log.bluetoothGattWrapper.d("New connection state for [${gatt?.device?.address}] state: $newState, status $status")
        handler.post { callback.onConnectionStateChange(gatt, status, newState) }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        Log.bluetoothGattWrapper.d("Services discovered: $status device: ${gatt?.device?.address}")
        handler.post { callback.onServicesDiscovered(gatt, status) }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor?,
        status: Int
    ) {
        Log.bluetoothGattWrapper.d("Descriptor updated: ${descriptor?.uuid} device: ${gatt?.device?.address}")
        handler.post { callback.onDescriptorWrite(gatt, descriptor, status) }
    }

    /**
     * The callback therefore runs on whatever thread the platform used. It may run before tasks
     * already queued on the handler, such as an earlier connection state change.
     */
    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        Log.bluetoothGattWrapper.d("Mtu changed: $mtu status: $status device: ${gatt?.device?.address}")
        // Delivered directly on the calling thread, not posted to the handler
        callback.onMtuChanged(mtu, status)
    }
}
