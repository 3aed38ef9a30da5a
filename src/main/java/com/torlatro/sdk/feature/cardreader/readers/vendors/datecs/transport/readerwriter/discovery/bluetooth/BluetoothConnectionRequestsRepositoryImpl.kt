package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.bluetooth

import Q6.g_2
import Q6.j_2

internal class BluetoothConnectionRequestsRepositoryImpl : BluetoothConnectionRequestsRepository {
  /**
   * Built once per instance; create() shares that instance, so all callers see these requests.
   */
  override val requests: g_2 = j_2.b(0, null, null, 7, null)
}
