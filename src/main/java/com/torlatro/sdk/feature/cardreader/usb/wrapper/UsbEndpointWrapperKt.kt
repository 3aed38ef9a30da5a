/*
 * Unwraps the endpoint; the cast throws for wrappers not built as UsbEndpointWrapperImpl.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.hardware.usb.UsbEndpoint

internal val UsbEndpointWrapper.endpoint: UsbEndpoint get() = (this as UsbEndpointWrapperImpl).endpoint
