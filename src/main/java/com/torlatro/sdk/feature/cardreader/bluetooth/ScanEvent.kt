/*
 * Pairs a scan event type with the scan result it concerns.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

internal data class ScanEvent(
    val type: ScanEventType,
    val item: ScanResult,
)
