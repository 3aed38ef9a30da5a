/*
 * Declares a file-private constant, 5000, named for service-discovery timeout.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.gatt

private const val TIMEOUT_SERVICE_DISCOVERY = 5000L
