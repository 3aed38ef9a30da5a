package com.torlatro.sdk.feature.cardreader.usb.wrapper

import Q6.g_2

import R6.H

/**
 * Contains USB related managed objects and receives information about USB device events from Android [UsbManager].
 */
internal interface UsbManagerWrapper {
    fun hasPermission(deviceWrapper: UsbDeviceWrapper): Boolean
    /**
     * Null when the device cannot be opened; callers must check.
     */
    fun openDevice(deviceWrapper: UsbDeviceWrapper): UsbDeviceConnectionWrapper?
    fun flushCachedDeviceAttachmentEvents()
    /**
     * A fresh snapshot of currently attached devices.
     */
    val attachedDevices: List<UsbDeviceWrapper>
    val deviceAttachments: g_2<Unit>
    val deviceDetachments: g_2<Unit>
    val deviceAttachmentEvents: H<Pair<UsbDeviceWrapper, Boolean>>
}
