/*
 * Closed set of three SDK run states, each a singleton object.
 */
package com.torlatro.sdk

internal sealed class SDKState {
    object STOPPED: SDKState()
    object DELAYED: SDKState()
    object STARTED: SDKState()
}
