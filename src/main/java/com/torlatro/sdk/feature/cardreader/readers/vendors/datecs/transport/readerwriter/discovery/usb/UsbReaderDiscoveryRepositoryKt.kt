/*
 * Lists the USB devices and docks that count as supported readers. It also maps an attached
 * UsbDevice to the same value type, so that whether the value is in these sets decides support.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb

import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

/**
 * These share the default vendor id and name, so only the product id differs.
 */
internal val V3_SUPPORTED_USB_DEVICES = setOf(
    SupportedUsbDevice(productId = 0xA6AA),
    SupportedUsbDevice(productId = 0xA6AB),
    SupportedUsbDevice(productId = 0xA6AC),
    SupportedUsbDevice(productId = 0xA6AD),
    SupportedUsbDevice(productId = 0xA6AE)
)

// Docks share product and vendor id; only the product name tells them apart
internal val V3_SUPPORTED_DOCK_DEVICES = setOf(
    SupportedUsbDevice(productId = 24577, vendorId = 1027, productName = "PayPal Reader Dock - White"),
    SupportedUsbDevice(productId = 24577, vendorId = 1027, productName = "PayPal Reader Dock - Black"),
    SupportedUsbDevice(productId = 24577, vendorId = 1027, productName = "FT232R USB UART")
)

/**
 * Same product id as the first V3 entry; only the product name tells V2 apart.
 */
internal val V2_SUPPORTED_USB_DEVICES = setOf(
    SupportedUsbDevice(productId = 0xA6AA, productName = "PinPad")
)

/**
 * Product id, vendor id and product name are all copied, so a lookup can tell apart the V2
 * "PinPad" entry and the three dock entries from others that share their product id.
 */
internal
/**
 * Builds a value that can be looked up in the sets above by data class equality.
 */
fun UsbDevice.toSupportedUsbDevice(): SupportedUsbDevice =
    SupportedUsbDevice(
        productId = this.productId,
        vendorId = this.vendorId,
        productName = this.productName
    )
