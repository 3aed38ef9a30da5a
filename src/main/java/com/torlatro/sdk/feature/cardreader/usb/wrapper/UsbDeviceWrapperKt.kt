/*
 * Unwraps the device; the cast throws for wrappers not built as UsbDeviceWrapperImpl.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.hardware.usb.UsbDevice

internal val UsbDeviceWrapper.usbDevice: UsbDevice get() = (this as UsbDeviceWrapperImpl).usbDevice
