package com.torlatro.sdk.feature.cardreader.usb.wrapper

import Q6.g_2

import R6.H

import android.content.Context
import android.hardware.usb.UsbManager

internal class UsbManagerWrapperImpl(private val context: Context) : UsbManagerWrapper {
    /**
     * Looked up on first use, not at construction.
     */
    private val usbManager by lazy { context.getSystemService(Context.USB_SERVICE) as UsbManager }

    /**
     * Flush the previously cached [deviceAttachments] event stream.
     */
    override fun flushCachedDeviceAttachmentEvents() {
        // Drains the package-level channel, so every instance sees the emptied stream.
        deviceAttachments.emptyChannel()
    }

    /**
     * Each call queries the manager again and wraps every device anew.
     */
    override val attachedDevices: List<UsbDeviceWrapper> get() = usbManager.deviceList.values.map { UsbDeviceWrapperImpl(it) }

    /**
     * These three streams come from package-level values, so all instances share them.
     */
    override val deviceAttachmentEvents: H<Pair<UsbDeviceWrapper, Boolean>>
        get() = com.torlatro.sdk.feature.cardreader.usb.deviceAttachmentEvents

    override val deviceAttachments: g_2<Unit>
        get() = com.torlatro.sdk.feature.cardreader.usb.deviceAttachmentChannel

    override val deviceDetachments: g_2<Unit>
        get() = com.torlatro.sdk.feature.cardreader.usb.deviceDetachmentChannel

    override fun hasPermission(deviceWrapper: UsbDeviceWrapper): Boolean =
        usbManager.hasPermission(deviceWrapper.usbDevice)

    /**
     * A null from the platform is passed through rather than wrapped.
     */
    override fun openDevice(deviceWrapper: UsbDeviceWrapper): UsbDeviceConnectionWrapper? =
        usbManager.openDevice(deviceWrapper.usbDevice)?.let(::UsbDeviceConnectionWrapperImpl)
}
