/*
 * Commands keyed by Bluetooth address: Add asks for a reader of a given model to be discovered,
 * and Cancel withdraws that address again.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

sealed interface BluetoothConnectionRequest {
  val address: String

  data class Add(
    override val address: String,
    val readerModel: ReaderModel,
  ) : BluetoothConnectionRequest

  data class Cancel(override val address: String) : BluetoothConnectionRequest
}
