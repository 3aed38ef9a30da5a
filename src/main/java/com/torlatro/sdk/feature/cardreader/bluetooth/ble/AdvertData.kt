/*
 * Holds the fields taken from one BLE advertising payload: names, service UUIDs and manufacturer
 * data.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.util.SparseArray
import java.util.UUID

data class AdvertData(
    val shortName: String?,
    val completeName: String?,
    val services: List<UUID>,
    val manufacturerData: SparseArray<ByteArray>
)
