/*
 * Drives the platform LE scanner for BleScanner through PlatformScannerWrapperV21, using a single
 * ScanCallback for both start and stop. Every callback result is posted to the events loop and
 * handed to BleScanner's found, lost and failure handlers, so event-list updates happen on that
 * loop.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.bluetooth.bluetoothScanner
import com.torlatro.sdk.meta.Platform
import java.io.IOException

internal class BleScannerImpl(
    bluetooth: BluetoothController,
    eventsLoop: EventsLoop,
    private val scanner: PlatformScannerWrapperV21 = PlatformScannerWrapperV21Impl(),
    platform: Platform,
    private val settings: ScanSettings = createScanSettings(platform.info)
) : BleScanner(bluetooth, eventsLoop, platform.clock) {

    override fun startScanner(filter: ScannerSettings?): Boolean {
        // A null filter starts an unfiltered scan. The same callback object is passed to stop so
        // the scan can be matched.
        if (scanner.start(filter?.toScanFilter(), settings, callback)) {
            Log.bluetoothScanner.d("LE scanner started")
            return true
        }

        Log.bluetoothScanner.e("Error starting LE scanner")
        return false
    }

    override fun stopScanner() {
        scanner.stop(callback)
        Log.bluetoothScanner.d("LE scanner stopped")
    }

    private val callback = object: ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            // An already-started error is ignored, so a repeated start does not put a failure
            // entry in front of readers.
            if(errorCode != SCAN_FAILED_ALREADY_STARTED) {
                eventsLoop.post {
                    onBleScanFailed(IOException("Scan failed with code: $errorCode"))
                }
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if(result != null) {
                // All-matches and first-match results both count as a device found. A lost match
                // is forwarded only when it carries a device.
                when(callbackType) {
                    ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    ScanSettings.CALLBACK_TYPE_FIRST_MATCH -> {
                        eventsLoop.post {
                            onBleDeviceFound(ScanResultImpl(result))
                        }
                    }
                    ScanSettings.CALLBACK_TYPE_MATCH_LOST -> {
                        if(result.device != null) {
                            eventsLoop.post {
                                onBleDeviceLost(ScanResultImpl(result))
                            }
                        }
                    }
                }
            }
        }
    }
}
