/*
 * Defines the contract for a card reader Bluetooth scanner: an observable State plus an action()
 * entry point that takes Action values. The states cover Bluetooth being off, scanner setup,
 * scanning with a list of devices, stopping, a chosen device and failure. Actions under Internal
 * report scanner events such as scanner start, thread stop and Bluetooth being disabled. The
 * companion factory chooses a classic or BLE configuration from the reader model and builds
 * ReaderScannerImpl on the IO dispatcher.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScanner
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.le.BluetoothLe
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Bluetooth scanning for devices discovering
 */
internal interface ReaderScanner {
    val state: com.torlatro.sdk.commons.state.State<State>
    fun action(action: Action)

    sealed class State {

        object Initial : State() {
            override fun toString() = "Initial"
        }

        object BluetoothDisabled : State() {
            override fun toString() = "BluetoothDisabled"
        }

        object InitializingScanner : State() {
            override fun toString() = "InitializingScanner"
        }

        // Only the device list is public; the scanner and job are nullable and internal to the
        // module.
        class Scanning(
            val devices: List<Device>,
            internal val scanner: BluetoothScanner?,
            internal val scanningJob: Job?,
        ) : State() {
            override fun toString() = "Scanning"
        }

        // Carries the state that follows once the scanner has stopped, as its nextState field
        // says.
        class StoppingScanner(internal val nextState: State) : State() {
            override fun toString() = "StoppingScanner"
        }

        class Done(val device: Device) : State() {
            /**
             * Unlike the other states, Done's text includes the chosen device's address.
             */
            override fun toString(): String = "Done[${device.address}]"
        }

        class Failed(val error: Error) : State() {
            override fun toString() = "Failed"
        }
    }

    sealed class Action {
        object Start : Action() {
            override fun toString() = "Start"
        }

        object Stop : Action() {
            override fun toString() = "Stop"
        }

        /**
         * The device to pick is identified by a string tag.
         */
        class Select(val tag: String) : Action() {
            override fun toString(): String {
                return "Select[$tag]"
            }
        }

        sealed class Internal : Action() {
            class ScannerStarted(val scanner: BluetoothScanner?, val scanningJob: Job?) : Internal() {
                override fun toString() = "ScannerThreadStarted"
            }

            object ScannerThreadStopped : Internal() {
                override fun toString() = "ScannerThreadStopped"
            }

            /**
             * Carries the raw scan result plus a power-on flag; its text shows the device name and
             * address.
             */
            class DeviceFound(val scanResult: ScanResult, val isPowerOn: Boolean) : Action() {
                override fun toString(): String {
                    return "DeviceFound[${scanResult.name},${scanResult.address}]"
                }
            }

            class DeviceLost(val scanResult: ScanResult) : Action() {
                override fun toString(): String {
                    return "DeviceLost[${scanResult.name},${scanResult.address}]"
                }
            }

            object BluetoothDisabled : Internal() {
                override fun toString() = "BluetoothDisabled"
            }

            object ReaderConnectionAvailable : Internal() {
                override fun toString() = "ReaderConnectionAvailable"
            }
        }
    }

    /**
     * Cancelled and Failed are the two reasons a Failed state can carry.
     */
    enum class Error { Cancelled, Failed }

    companion object {
        internal fun create(
            model: ReaderModel,
            bluetooth: Bluetooth,
            bluetoothLe: BluetoothLe,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
        ): ReaderScanner {
            // DatecsV1 uses classic Bluetooth filtered by a device class, DatecsV2 and DatecsV3
            // use BLE filtered by each model's main service UUID, and any other model throws
            // IllegalArgumentException.
            val configuration = when (model) {
                ReaderModel.DatecsV1 -> ClassicReaderScannerConfiguration(model, BLUETOOTH_CLASS_DATECS_V1)
                ReaderModel.DatecsV2 -> BleReaderScannerConfiguration(model, DATECS_V2_MAIN_SERVICE_UUID)
                ReaderModel.DatecsV3 -> BleReaderScannerConfiguration(model, DATECS_V3_MAIN_SERVICE_UUID)
                else -> throw IllegalArgumentException("Can't scan for reader $model")
            }
            // The availability checker may be null and is passed through unchanged.
            return ReaderScannerImpl(
                Dispatchers.IO,
                bluetooth,
                bluetoothLe,
                configuration,
                readerConnectionAvailabilityChecker = readerConnectionAvailabilityChecker,
            )
        }
    }
}
