/*
 * Converts platform device wrappers into the SDK's UsbDevice, copying the identifiers and tagging
 * a device type.
 */
@file:JvmName("UsbManagerKt")

package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceWrapper

/**
 * Only the exact FTDI vendor and FT232R product pair maps to FT232R; any other pair, including
 * FTDI with another product, becomes Default.
 */
private fun UsbDeviceWrapper.parseType(): UsbDeviceType {
    return when {
        (vendorId == VENDOR_ID_FTDI && productId == PRODUCT_ID_FTDI_FT232R) -> UsbDeviceType.FT232R
        else -> UsbDeviceType.Default
    }
}

private const val VENDOR_ID_FTDI = 1027

private const val PRODUCT_ID_FTDI_FT232R = 24577

const val PAYPAL_VENDOR_ID = 10793

internal fun UsbDeviceWrapper.toUsbDevice(): UsbDevice {
    return UsbDevice(
        deviceId = deviceId,
        vendorId = vendorId,
        productId = productId,
        productName = productName,
        type = parseType()
    )
}
