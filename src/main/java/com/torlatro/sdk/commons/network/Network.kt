/*
 * Exposes the active network as an observable state, disconnected or connected with that network's
 * details, and names the kinds of network it tells apart.
 */
package com.torlatro.sdk.commons.network

import com.torlatro.sdk.commons.state.State as ObservedState

/**
 * The device's active network.
 */
interface Network {
    val state: ObservedState<State>

    sealed class State {
        object Disconnected : State()
        data class Connected(val info: ActiveNetworkInfo) : State()
    }

    enum class Type { Wifi, Cellular, Ethernet, Other }
}
