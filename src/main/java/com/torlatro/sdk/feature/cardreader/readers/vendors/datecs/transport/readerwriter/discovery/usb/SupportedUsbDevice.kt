/*
 * Key for matching USB devices by product id, vendor id and name, compared as data-class values.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.discovery.usb

internal data class SupportedUsbDevice(
    val productId: Int,
    val vendorId: Int = 0x2A29,
    val productName: String = "PayPal Reader",
)
