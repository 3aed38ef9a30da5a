/*
 * Bundles the platform info, Bluetooth and clock behind one interface.
 */
package com.torlatro.sdk.meta

interface Platform {
    val info: PlatformInfo
    val bluetooth: BluetoothInfo
    val clock: PlatformClock

    /**
     * The device the SDK runs on.
     */
    companion object : Platform by PlatformImpl()
}
