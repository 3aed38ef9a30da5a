package com.torlatro.sdk.feature.cardreader.usb.wrapper

import com.torlatro.sdk.feature.cardreader.usb.DeviceAttachmentEvent

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.SharedFlow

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
    val deviceAttachments: Channel<UsbDeviceWrapper>
    val deviceDetachments: Channel<UsbDeviceWrapper>
    val deviceAttachmentEvents: SharedFlow<DeviceAttachmentEvent>
}
