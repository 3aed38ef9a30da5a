/*
 * FT232R names one chip; Default stands for every other device.
 */
package com.torlatro.sdk.feature.cardreader.usb

/**
 * The chip behind a USB device; it picks the connection that sets the device up.
 */
enum class UsbDeviceType {
    Default,
    FT232R
}
