/*
 * Suspends, possibly prompting the user, until it is known whether the app may use the USB device.
 */
package com.fenvevo.merchant.reader.plugandplay

import android.hardware.usb.UsbDevice

/**
 * Makes sure the app may use a USB device, asking the user when needed; true when it may.
 */
interface CheckUsbPermissions {
    suspend operator fun invoke(device: UsbDevice): Boolean
}
