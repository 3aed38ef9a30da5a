/*
 * Describes one reader model to the scanner: the settings to scan with, a test that keeps only
 * that model's results, and a test for whether the found reader is powered on.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * How to scan for one reader model and tell its scan results apart.
 */
internal interface ReaderScannerConfiguration {
    val readerModel: ReaderModel
    val scannerSettings: ScannerSettings
    fun isDesiredModel(scanResult: ScanResult): Boolean
    fun isPowerOn(scanResult: ScanResult): Boolean
}
