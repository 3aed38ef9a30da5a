/*
 * Two-state reachability flag, compared with == against its objects.
 */
package com.torlatro.sdk.core.network

/**
 * Whether the device can reach the backend.
 */
sealed class Connection {
    object Connected : Connection()
    object Disconnected : Connection()
}
