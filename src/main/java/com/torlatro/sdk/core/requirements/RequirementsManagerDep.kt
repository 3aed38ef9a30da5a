/*
 * Models requirement status as granted, or as denied with the list of unmet requirements.
 */
package com.torlatro.sdk.core.requirements

interface RequirementsManagerDep {
    sealed class State {
        object Granted : State()
        class Denied(val requirements: List<RequirementDep>) : State()
    }

    val state: com.torlatro.sdk.commons.state.State<State>

    companion object
}
