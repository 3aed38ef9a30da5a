/*
 * Scan settings for Bluetooth Low Energy readers. The scan is filtered by the given service UUID,
 * every result is accepted as the desired model, and the power state is read from the manufacturer
 * advertising data.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerType
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.AdvertData
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderPowerState
import java.util.UUID

internal class BleReaderScannerConfiguration(
    override val readerModel: ReaderModel,
    service: UUID,
) : ReaderScannerConfiguration {

    override fun isDesiredModel(scanResult: ScanResult) = true

    override fun isPowerOn(scanResult: ScanResult): Boolean {
        // A null result from AdvertData.wrap makes the comparison false, so the reader counts as
        // not powered on.
        return AdvertData.wrap(scanResult.manufacturerData)?.powerState == ReaderPowerState.PowerOn
    }

    override val scannerSettings = ScannerSettings.Builder(ScannerType.LowEnergy)
        .service(service)
        .build()
}
