/*
 * An endpoint's direction and its largest packet size in bytes.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import com.torlatro.sdk.feature.cardreader.usb.DataDirection

internal interface UsbEndpointWrapper {
    val direction: DataDirection
    val maxPacketSize: Int
}
