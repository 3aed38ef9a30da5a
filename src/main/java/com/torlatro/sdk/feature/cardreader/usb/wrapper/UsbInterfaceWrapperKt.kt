/*
 * Unwraps the interface; the cast throws unless the wrapper is a UsbInterfaceWrapperImpl.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.hardware.usb.UsbInterface

internal val UsbInterfaceWrapper.usbInterface: UsbInterface get() = (this as UsbInterfaceWrapperImpl).usbInterface
