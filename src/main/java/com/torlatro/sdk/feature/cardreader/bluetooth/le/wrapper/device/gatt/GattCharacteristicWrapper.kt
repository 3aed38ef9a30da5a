/*
 * Abstracts a GATT characteristic as just its UUID string, which the GattWrapper operations
 * accept.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt

internal interface GattCharacteristicWrapper {
    val uuid: String
}
