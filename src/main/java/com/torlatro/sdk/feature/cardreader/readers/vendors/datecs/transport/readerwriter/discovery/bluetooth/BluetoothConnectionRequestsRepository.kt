/*
 * Shares one process-wide request channel, built lazily; create is synchronized, so concurrent
 * first callers still get the same instance and so meet senders and the discovery repository.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth

import kotlinx.coroutines.channels.Channel

interface BluetoothConnectionRequestsRepository {
  val requests: Channel<BluetoothConnectionRequest>

  companion object {
    @Synchronized
    fun create(): BluetoothConnectionRequestsRepository =
      repository ?: BluetoothConnectionRequestsRepositoryImpl().also { repository = it }

    private var repository: BluetoothConnectionRequestsRepositoryImpl? = null
  }
}
