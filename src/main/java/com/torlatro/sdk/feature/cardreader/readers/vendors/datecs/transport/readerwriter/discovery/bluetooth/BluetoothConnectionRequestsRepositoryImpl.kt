/*
 * Backs requests with a rendezvous channel, so each send suspends until a receiver takes the
 * request.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth

import kotlinx.coroutines.channels.Channel

internal class BluetoothConnectionRequestsRepositoryImpl : BluetoothConnectionRequestsRepository {
  override val requests: Channel<BluetoothConnectionRequest> = Channel()
}
