/*
 * Wraps starting and stopping of the platform's classic Bluetooth discovery.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

/**
 * The platform's classic discovery.
 */
internal interface PlatformScannerWrapper {
    fun start(): Boolean

    fun stop()
}
