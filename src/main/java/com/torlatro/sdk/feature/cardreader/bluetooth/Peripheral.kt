/*
 * A remote device whose services may need a blocking connect, which can fail with IOException or
 * InterruptedException.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import java.io.IOException

/**
 * A remote Bluetooth device, classic or low energy, known by its MAC address.
 */
interface Peripheral {
    val address: String

    /**
     * Connects when needed, so reading this may block.
     */
    @get:Throws(IOException::class, InterruptedException::class)
    val services: List<Service>
}
