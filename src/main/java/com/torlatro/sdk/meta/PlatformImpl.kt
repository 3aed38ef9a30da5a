/*
 * Supplies device info, Bluetooth access and a wall clock, each built lazily on first access and
 * then reused.
 */
package com.torlatro.sdk.meta

class PlatformImpl : Platform {
    /**
     * Device information
     */
    override val info: PlatformInfo by lazy { PlatformInfoFromBuild(PlatformInfoSource()) }

    override val bluetooth: BluetoothInfo by lazy { BluetoothInfoImpl() }

    /**
     * Wallclock
     */
    override val clock: PlatformClock by lazy { PlatformClockInit() }
}
