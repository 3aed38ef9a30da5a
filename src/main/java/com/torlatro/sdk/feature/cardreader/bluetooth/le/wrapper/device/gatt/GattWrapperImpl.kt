/*
 * Wraps an Android BluetoothGatt behind GattWrapper by handing each GATT request to a
 * GattCallbackWrapper method as a lambda and returning that method's value. Connection state comes
 * straight from the callback. A mutex and the closed flag make teardown run at most once.
 * Notification setup enables the characteristic locally, writes its descriptor, then requests a
 * read unless the characteristic indicates. Descriptor and characteristic writes branch at API
 * level 33, where the platform calls take the value directly and return a status code.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.io.toHexString
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID

/**
 * Permission lint checks are suppressed for the whole class, so callers must hold the Bluetooth
 * permissions before calling any method.
 */
@SuppressLint("MissingPermission")
internal class GattWrapperImpl(
    private val gatt: BluetoothGatt,
    private val callback: GattCallbackWrapper
) : GattWrapper {

    private val logger = Log.get("GattWrapper")

    /**
     * Set only at the end of disconnect while holding the mutex, so later disconnect calls do
     * nothing.
     */
    private var closed = false

    private val mutex = Mutex()

    override val connectedState
        get() = callback.connectedState

    override suspend fun disconnect() {
        // NonCancellable lets teardown finish even if the caller is cancelled while waiting, so
        // gatt is not left disconnected but unclosed.
        withContext(NonCancellable) {
            mutex.withLock {
                if (!closed) {
                    logger.d("Disconnecting")
                    gatt.disconnect()
                    // Suspends until connectedState emits false, so close runs only after the link
                    // reports disconnected.
                    callback.connectedState.first { !it }
                    gatt.close()
                    callback.close()
                    delay(2000L)
                    closed = true
                }
            }
        }
    }

    override suspend fun getServices(): List<GattServiceWrapper> {
        // A 5000 ms timeout and a false discovery result both give an empty list, which looks the
        // same as a device with no services.
        return withTimeoutOrNull(5000L) {
            logger.d("Requesting services")
            if (!callback.getDiscoverServicesResult { gatt.discoverServices() }) {
                emptyList()
            } else {
                gatt.services.map { GattServiceWrapperImpl(it) }
            }
        } ?: emptyList()
    }

    override suspend fun read(
        characteristic: GattCharacteristicWrapper
    ): ByteArray? {
        // Only returns what the callback delivers for this UUID; no GATT read request is issued
        // here.
        return callback.getCharacteristicChange(characteristic.uuid)
    }

    override suspend fun requestMtu(size: Int): Int? {
        logger.d("Requesting mtu $size")
        return callback.getRequestMtuResult { gatt.requestMtu(size) }
    }

    override suspend fun setNotificationsEnabled(
        characteristic: GattCharacteristicWrapper,
        descriptorUuid: String,
        enable: Boolean
    ): Boolean {
        logger.d("Setting notifications enabled $enable to $descriptorUuid")

        // The wrapper must be a GattCharacteristicWrapperImpl, otherwise the cast throws
        // ClassCastException.
        val characteristicImpl = (characteristic as GattCharacteristicWrapperImpl).characteristic
        // A missing descriptor returns false before notification state is changed.
        val descriptor = characteristicImpl.descriptors.firstOrNull {
            it.uuid == UUID.fromString(descriptorUuid)
        } ?: return false

        return when (gatt.setCharacteristicNotification(characteristicImpl, enable)) {
            true -> {
                callback.getWriteDescriptorResult {
                    val value = when (enable) {
                        // Indication is chosen only when NOTIFY is absent and INDICATE present; a
                        // characteristic with both properties gets the notification value.
                        true -> if (characteristicImpl.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0 &&
                            characteristicImpl.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
                        ) {
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        } else {
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        }
                        else -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    }

                    // On API 33+ the integer status is compared with SUCCESS; older versions store
                    // the value on the descriptor, then write it.
                    if (Build.VERSION.SDK_INT >= 33) {
                        gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
                    } else {
                        descriptor.value = value
                        gatt.writeDescriptor(descriptor)
                    }
                }.let {
                    if (!it) {
                        logger.e("Cannot enable notifications for ${characteristic.uuid}")
                        return@setNotificationsEnabled false
                    }
                }

                // Characteristics with the indicate property need no extra read
                if (characteristicImpl.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
                    return true
                }

                // Non-indicating characteristics also need this read request to succeed before
                // true is returned.
                return callback.getCharacteristicReadResult { gatt.readCharacteristic(characteristicImpl) }.let {
                    if (!it) {
                        logger.e("Cannot request read characteristic for ${characteristic.uuid}")
                        return@setNotificationsEnabled false
                    }
                    true
                }
            }
            // If enabling notifications locally fails, no descriptor write is attempted.
            false -> false
        }
    }

    override suspend fun write(characteristic: GattCharacteristicWrapper, data: ByteArray): Boolean {
        logger.d("Writing data to ${characteristic.uuid}, data: ${data.toHexString()}")

        val characteristicImpl = (characteristic as GattCharacteristicWrapperImpl).characteristic

        return callback.getWriteCharacteristicResult {
            if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeCharacteristic(
                    characteristicImpl,
                    data,
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                ) == BluetoothStatusCodes.SUCCESS
            } else {
                // Both branches use write without response.
                characteristicImpl.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                characteristicImpl.value = data
                gatt.writeCharacteristic(characteristicImpl)
            }
        }
    }
}
