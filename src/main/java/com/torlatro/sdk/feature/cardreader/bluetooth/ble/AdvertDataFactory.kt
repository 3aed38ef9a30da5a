/*
 * Builds AdvertData from advertisement bytes, which may be null.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

/**
 * Parses the raw bytes of a BLE advertisement.
 */
interface AdvertDataFactory {
    fun create(data: ByteArray?): AdvertData
}
