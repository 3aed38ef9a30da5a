/*
 * An interface's id together with the endpoints it holds.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

internal interface UsbInterfaceWrapper {
    val id: Int
    val endpoints: List<UsbEndpointWrapper>
}
