/*
 * A GATT service: its UUID and its characteristics.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import java.util.UUID

interface Service {
    val uuid: UUID
    val characteristics: List<Characteristic>
}
