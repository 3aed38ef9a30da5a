/*
 * Makes version 1 UUIDs from the current time and a clock sequence and node fixed for the process,
 * with timestamps forced to strictly increase.
 */
package com.torlatro.sdk.commons

import java.security.SecureRandom
import java.util.UUID

/**
 * Makes time-based (version 1) UUIDs, with a random node id and clock sequence chosen once per
 * process, as RFC 4122 allows when no MAC address is used.
 */
object UUIDFactory {
    /**
     * 100 ns intervals between 1582-10-15 (the UUID epoch) and 1970-01-01.
     */
    private const val EPOCH_OFFSET = 0x01B21DD213814000L

    private val random = SecureRandom()
    private val clockSequence = random.nextInt(0x4000)
    private val node = (random.nextLong() and 0xFFFFFFFFFFFFL) or 0x010000000000L
    private var lastTimestamp = 0L

    fun createUUID1(): UUID {
        val timestamp = synchronized(this) {
            // Two calls in the same 100 ns interval still get different timestamps.
            lastTimestamp = maxOf(System.currentTimeMillis() * 10_000 + EPOCH_OFFSET, lastTimestamp + 1)
            lastTimestamp
        }
        // The timestamp is split up: its low 32 bits move to the top, bits 32 to 47 sit below
        // them, then the version nibble 1, then bits 48 to 59.
        val mostSigBits = (timestamp shl 32) or
            ((timestamp ushr 16) and 0xFFFF0000L) or
            0x1000L or
            ((timestamp ushr 48) and 0x0FFFL)
        // The variant bits and the 14-bit clock sequence fill the top 16 bits, and the 48-bit node
        // fills the rest.
        val leastSigBits = (0x8000L or clockSequence.toLong()) shl 48 or node
        return UUID(mostSigBits, leastSigBits)
    }
}
