/*
 * Turns Android's callback-based GATT API into suspending calls. Each get...Result method runs an
 * action supplied by the caller that starts a request, then suspends until the matching callback
 * posts a status or MTU into a one-slot channel. One mutex serializes these waits, so only one
 * operation is awaited at a time. Characteristic notifications go separately into per-UUID
 * unbounded queues that are rebuilt after each service discovery. The callbacks and a
 * Bluetooth-state receiver registered at construction both drive connectedState, and close()
 * unregisters the receiver and closes every channel.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.io.toHexString
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class GattCallbackWrapper(
    private val context: Context
) : BluetoothGattCallback() {
    private val logger = Log.get("GattWrapper[Callback]")

    private val mutex = Mutex()

    /**
     * Callbacks use trySend, which never fails on these open one-slot channels; a late callback
     * can leave at most one stale value, which the next wait discards.
     */
    private val connectDisconnectResult = createSingleIntChannel()
    private val discoverServicesResult = createSingleIntChannel()
    private val mtuResult = createSingleIntChannel()
    private val characteristicReadResult = createSingleIntChannel()
    private val writeCharacteristicResult = createSingleIntChannel()
    private val writeDescriptorResult = createSingleIntChannel()

    /**
     * Maps characteristic UUID strings to notification queues and is replaced as a whole on each
     * discovery; volatile makes the new map, written on the callback thread, visible to coroutines
     * reading it.
     */
    @Volatile
    private var characteristicChanges: Map<String, Channel<ByteArray>> = emptyMap()

    val connectedState = MutableStateFlow(false)

    /**
     * Checked and set under the instance monitor in close(), so repeated close() calls do nothing.
     */
    private var isClosed = false

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        logger.d("Connection state changed. Status: $status, new state: $newState")

        // Set from newState whatever the status; connect and disconnect waiters receive only the
        // status.
        connectedState.value = newState == BluetoothProfile.STATE_CONNECTED
        connectDisconnectResult.trySend(status)
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        logger.d("onServicesDiscovered, status: $status")

        discoverServicesResult.trySend(status)

        // Closing the old queues makes any getCharacteristicChange still waiting on them return
        // null instead of suspending forever.
        closeCharacteristicChanges()

        // Flattens every service's characteristic UUIDs into one map, so a UUID shared by several
        // services gets a single queue; a null gatt leaves the map empty until the next discovery.
        characteristicChanges = gatt?.services
            ?.map { service -> service.characteristics.map { it.uuid.toString() } }
            ?.flatten()
            ?.associateWith { Channel<ByteArray>(Channel.UNLIMITED) }
            ?: emptyMap()
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        logger.d("onMtuChanged, mtu: $mtu, status: $status")

        // Posts the negotiated size, not the status, so getRequestMtuResult yields the size
        // itself.
        mtuResult.trySend(mtu)
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        logger.d("onCharacteristicChanged for ${characteristic.uuid} value: ${value.toHexString()}")

        if (value.isEmpty()) {
            return
        }

        // A UUID that the last discovery did not find has no queue, so its notification is
        // discarded.
        characteristicChanges[characteristic.uuid.toString()]?.trySend(value)
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?
    ) {
        logger.d("onCharacteristicChanged deprecated ${characteristic?.uuid}")

        // Applies the same filtering as the other overload, taking the payload from the
        // characteristic instead.
        characteristic?.let {
            val value = it.value
            if (value == null || value.isEmpty()) {
                return@let
            }

            characteristicChanges[it.uuid.toString()]?.trySend(value)
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        logger.d("onCharacteristicRead for ${characteristic.uuid}, status: $status, value: ${value.toHexString()}")

        // Only the status is forwarded; the waiter does not receive the read bytes.
        characteristicReadResult.trySend(status)
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        logger.d("onCharacteristicRead deprecated ${characteristic?.uuid}")

        characteristicReadResult.trySend(status)
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        logger.d("onCharacteristicWrite, status: $status")

        writeCharacteristicResult.trySend(status)
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor?,
        status: Int
    ) {
        logger.d("onDescriptorWrite, status: $status")

        writeDescriptorResult.trySend(status)
    }

    private fun closeCharacteristicChanges() {
        characteristicChanges.values.forEach { it.close() }
    }

    private fun createSingleIntChannel(): Channel<Int> {
        // Capacity one with DROP_OLDEST: if status A and then status B arrive before anyone
        // receives, only B remains.
        return Channel(1, BufferOverflow.DROP_OLDEST)
    }

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // A missing EXTRA_STATE defaults to STATE_ON, which onBluetoothStateIsChanged
                // ignores, so such a broadcast leaves connectedState unchanged.
                BluetoothAdapter.ACTION_STATE_CHANGED -> onBluetoothStateIsChanged(
                    intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_ON
                    )
                )
            }
        }
    }

    init {
        // The receiver is registered in every constructor run, so each instance needs close() to
        // unregister it.
        registerBluetoothStateReceiver()
    }

    private fun onBluetoothStateIsChanged(state: Int) {
        // Only the off transitions matter here; a true value comes only from
        // onConnectionStateChange.
        if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
            logger.d("Bluetooth is turning/turned off")

            connectedState.value = false
        }
    }

    private fun registerBluetoothStateReceiver() {
        context.registerReceiver(
            bluetoothStateReceiver,
            IntentFilter().apply { addAction(BluetoothAdapter.ACTION_STATE_CHANGED) })
    }

    private fun unRegisterBluetoothStateReceiver() {
        context.unregisterReceiver(bluetoothStateReceiver)
    }

    private suspend fun waitForGattOperation(
        channel: Channel<Int>,
        action: () -> Boolean
    ): Boolean {
        // Example: a callback status of GATT_SUCCESS gives true; any other status, a false action,
        // or a channel closed by close() gives false.
        return waitForGattOperationValue(channel, action) == BluetoothGatt.GATT_SUCCESS
    }

    private suspend fun <T> waitForGattOperationValue(
        channel: Channel<T>,
        action: () -> Boolean
    ): T? {
        // Every operation type shares this mutex, so a write waits for a pending read to finish
        // even though the two use different channels.
        mutex.withLock {
            // Drop a stale result left over from an earlier operation
            channel.tryReceive()

            return if (action()) {
                // After close() the channel is closed, so receiveCatching fails and getOrNull
                // returns null instead of throwing. If action() returns false, null is returned at
                // once.
                channel.receiveCatching().getOrNull()
            } else {
                null
            }
        }
    }

    suspend fun close() {
        withContext(NonCancellable) {
            // Not the operations' mutex: a pending operation holds it until these channels close.
            synchronized(this@GattCallbackWrapper) {
                if (!isClosed) {
                    logger.d("Closing")

                    // The isClosed check keeps unregisterReceiver from running twice, because a
                    // second call would throw.
                    unRegisterBluetoothStateReceiver()

                    connectDisconnectResult.close()
                    discoverServicesResult.close()
                    mtuResult.close()
                    characteristicReadResult.close()
                    writeCharacteristicResult.close()
                    writeDescriptorResult.close()

                    closeCharacteristicChanges()
                    isClosed = true
                }
            }
        }
    }

    /**
     * Suspends until the next queued notification for the UUID. Returns null if the UUID is
     * unknown, which is always the case before the first discovery, or if its queue is closed. It
     * does not take the mutex, so it can run while an operation is pending.
     */
    suspend fun getCharacteristicChange(characteristicUuid: String): ByteArray? {
        return characteristicChanges[characteristicUuid]?.receiveCatching()?.getOrNull()
    }

    suspend fun getCharacteristicReadResult(action: () -> Boolean) =
        waitForGattOperation(
            channel = characteristicReadResult,
            action = action
        )

    suspend fun getConnectDisconnectResult(action: () -> Boolean) =
        waitForGattOperation(
            channel = connectDisconnectResult,
            action = action
        )

    suspend fun getDiscoverServicesResult(action: () -> Boolean) =
        waitForGattOperation(
            channel = discoverServicesResult,
            action = action
        )

    /**
     * Returns the MTU that onMtuChanged reported, or null if the action returned false or the
     * wrapper was closed.
     */
    suspend fun getRequestMtuResult(action: () -> Boolean) =
        waitForGattOperationValue(
            channel = mtuResult,
            action = action
        )

    suspend fun getWriteCharacteristicResult(action: () -> Boolean) =
        waitForGattOperation(
            channel = writeCharacteristicResult,
            action = action
        )

    suspend fun getWriteDescriptorResult(action: () -> Boolean) =
        waitForGattOperation(
            channel = writeDescriptorResult,
            action = action
        )
}
