/*
 * Marks whether a scan result adds or deletes a device.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.device

internal enum class ScanResultType {

    Added,

    Deleted
}
