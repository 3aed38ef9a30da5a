/*
 * Declares how to start and end a USB connection for a device, and how to tell whether a device is
 * a Solo reader.
 */
package com.fenvevo.merchant.reader.plugandplay

import android.hardware.usb.UsbDevice

/**
 * Connects a Solo reader as soon as it is plugged in over USB.
 */
interface UsbPlugAndPlay {
    fun startSoloUsbConnection(usbDevice: UsbDevice)

    fun handleSoloUsbDisconnection(usbDevice: UsbDevice)

    fun isSolo(usbDevice: UsbDevice): Boolean
}
