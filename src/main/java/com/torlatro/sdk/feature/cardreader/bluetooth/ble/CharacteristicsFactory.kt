/*
 * Declares the builders that turn each platform characteristic into a BleCharacteristic, one for
 * each mix of notify, read and write support. It also declares the bit test used to choose between
 * them, which needs every requested bit and not just one: 0b0110.isSet(0b0100) is true, while
 * 0b0110.isSet(0b0101) is false because bit 0 is clear.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic

/**
 * Builds the characteristic that fits the properties of a GATT characteristic. [mtu] is the
 * largest payload of one write; with [repeatLastChunk] a new reader first gets the values still
 * held.
 */
internal interface CharacteristicsFactory {
    fun createStreamableWritable(characteristic: BluetoothGattCharacteristic, repeatLastChunk: Boolean, mtu: Int): BleCharacteristic

    fun createStreamable(characteristic: BluetoothGattCharacteristic, repeatLastChunk: Boolean): BleCharacteristic

    fun createReadableWriteable(characteristic: BluetoothGattCharacteristic, mtu: Int): BleCharacteristic

    fun createWritable(characteristic: BluetoothGattCharacteristic, mtu: Int): BleCharacteristic

    fun createReadable(characteristic: BluetoothGattCharacteristic): BleCharacteristic
}

/**
 * True when every bit of [flags] is set.
 */
internal fun Int.isSet(flags: Int): Boolean = this and flags == flags
