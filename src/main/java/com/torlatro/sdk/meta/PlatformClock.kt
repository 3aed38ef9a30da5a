/*
 * Gives wall-clock time and time since boot in milliseconds or nanoseconds.
 */
package com.torlatro.sdk.meta

interface PlatformClock {
    /**
     * Milliseconds since the epoch.
     */
    val currentWallTime: Long

    /**
     * Milliseconds since boot, sleep included.
     */
    val timeSinceBoot: Long

    val timeSinceBootInNanos: Long
}
