/*
 * Describes a discovered GATT service by its UUID string and the characteristic wrappers it
 * contains.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt

internal interface GattServiceWrapper {
    val uuid: String
    val characteristics: List<GattCharacteristicWrapper>
}
