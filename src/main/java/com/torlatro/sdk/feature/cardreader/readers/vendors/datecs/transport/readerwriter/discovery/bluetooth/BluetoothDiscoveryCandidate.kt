/*
 * Describes a reader to find over Bluetooth by model and address; the transport is always
 * Bluetooth, and data-class equality compares only model and address because transportType is
 * declared in the body.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.DiscoveryCandidate

internal data class BluetoothDiscoveryCandidate(
  override val readerModel: ReaderModel,
  override val bluetoothAddress: String,
) : DiscoveryCandidate {
  override val transportType: TransportType = TransportType.Bluetooth
}
