/*
 * Adds to the plain transport reads of cn and pw, a write to cn, and a call that turns on
 * notifications.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

internal interface BluetoothPowerTransportReaderWriter : TransportReaderWriter {
    suspend fun readCn(): ByteArray?
    suspend fun writeCn(data: ByteArray): Boolean
    suspend fun readPw(): ByteArray?
    suspend fun enableNotifications(): Boolean
}
