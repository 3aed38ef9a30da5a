/*
 * Backs the clock with System.currentTimeMillis and SystemClock, whose boot-based times keep
 * counting through deep sleep.
 */
package com.torlatro.sdk.meta

import android.os.SystemClock

internal class PlatformClockInit : PlatformClock {
    override val currentWallTime: Long get() = System.currentTimeMillis()
    override val timeSinceBoot: Long get() = SystemClock.elapsedRealtime()
    override val timeSinceBootInNanos: Long get() = SystemClock.elapsedRealtimeNanos()
}
