/*
 * Splits scanning into readers and a shared helper. The helper takes in found devices and scan
 * stops and serves them to each scanner it created; callers drain those scanners with blocking
 * next calls.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothDevice
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * One reader of scan events. next() returns null once the scanner is closed or the scan ends.
 */
internal interface BluetoothScanner : Closeable {
    /**
     * Blocks with no limit; the timed overload throws TimeoutException instead.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun next(): ScanEvent?

    @Throws(IOException::class, InterruptedException::class, TimeoutException::class)
    fun next(timeout: Long, unit: TimeUnit): ScanEvent?
}

/**
 * Shares one platform scan between the scanners it hands out.
 */
internal interface BluetoothScannerHelper {
    fun newScanner(settings: ScannerSettings): BluetoothScanner

    fun onDeviceFound(device: BluetoothDevice, rssi: Short)

    fun onScanStopped()
}
