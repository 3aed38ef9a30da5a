/*
 * Reports whether location can be used and gives the last known position.
 */
package com.torlatro.sdk.core.os

interface LocationInfo {
    sealed class State {
        object Enabled : State()
        object Disabled : State()
        object Denied : State()
    }

    val state: com.torlatro.sdk.commons.state.State<State>
    val lastKnown: LocationData?
}
