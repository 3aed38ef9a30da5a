/*
 * Puts Android's UsbManager behind UsbManagerWrapper. Device queries, permission checks and
 * opening go to the system service. The attachment and detachment streams are package-level values
 * in the usb package, so every instance shares the same channels and flow.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.content.Context
import android.hardware.usb.UsbManager

import com.torlatro.sdk.feature.cardreader.usb.DeviceAttachmentEvent

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.SharedFlow

internal class UsbManagerWrapperImpl(private val context: Context) : UsbManagerWrapper {
    /**
     * Fetched on first use, so constructing the wrapper does not touch the system service.
     */
    private val usbManager by lazy { context.getSystemService(Context.USB_SERVICE) as UsbManager }

    /**
     * Flush the previously cached [deviceAttachments] event stream.
     */
    override fun flushCachedDeviceAttachmentEvents() {
        // Drains only the attachment channel; pending detachments stay queued.
        deviceAttachments.emptyChannel()
    }

    /**
     * Takes a fresh snapshot of the device list and wraps it anew on each read.
     */
    override val attachedDevices: List<UsbDeviceWrapper> get() = usbManager.deviceList.values.map { UsbDeviceWrapperImpl(it) }

    override val deviceAttachmentEvents: SharedFlow<DeviceAttachmentEvent>
        get() = com.torlatro.sdk.feature.cardreader.usb.deviceAttachmentEvents

    override val deviceAttachments: Channel<UsbDeviceWrapper>
        get() = com.torlatro.sdk.feature.cardreader.usb.deviceAttachmentChannel

    override val deviceDetachments: Channel<UsbDeviceWrapper>
        get() = com.torlatro.sdk.feature.cardreader.usb.deviceDetachmentChannel

    override fun hasPermission(deviceWrapper: UsbDeviceWrapper): Boolean =
        usbManager.hasPermission(deviceWrapper.usbDevice)

    override fun openDevice(deviceWrapper: UsbDeviceWrapper): UsbDeviceConnectionWrapper? =
        usbManager.openDevice(deviceWrapper.usbDevice)?.let(::UsbDeviceConnectionWrapperImpl)
}
