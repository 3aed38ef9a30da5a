/*
 * Scan settings for classic Bluetooth readers. No scan filter is set, so each result is matched by
 * name and device class. Power is always reported as on, because nothing is read from the advert.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerType
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal class ClassicReaderScannerConfiguration(
    override val readerModel: ReaderModel,
    private val bluetoothClass: Int
) : ReaderScannerConfiguration {

    override fun isDesiredModel(scanResult: ScanResult): Boolean {
        // Both conditions must hold; a missing name or class rejects the result.
        return scanResult.name?.contains("zalsaVel") == true &&
                scanResult.bluetoothClass?.deviceClass == bluetoothClass
    }

    override fun isPowerOn(scanResult: ScanResult) = true

    override val scannerSettings: ScannerSettings = ScannerSettings.Builder(ScannerType.Classic).build()
}
