/*
 * Tracks which requirements are still unmet, from location, Bluetooth and user-config state. Three
 * observers, registered in init on the given events loop, pass each change to a reduce overload.
 * That overload turns the change into lists of granted and denied requirements and folds them into
 * the shared MutableState. The state starts as Denied with every RequirementDep unless another
 * initial state is passed. It becomes Granted only once the denied list is empty.
 */
package com.torlatro.sdk.feature.cardreader.sdk

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.requirements.RequirementDep
import com.torlatro.sdk.core.requirements.RequirementsManagerDep
import com.torlatro.sdk.core.requirements.RequirementsManagerDep.State.Denied
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth

internal class RequirementsManagerImpl(
    userConfigState: State<UserConfig?>,
    locationInfo: LocationInfo,
    bluetooth: Bluetooth,
    eventsLoop: EventsLoop,
    initialState: RequirementsManagerDep.State = Denied(RequirementDep.values().toList())
) : RequirementsManagerDep {

    /**
     * Observers change this only through update, and each reduces from the current value rather
     * than rebuilding the whole state.
     */
    override val state = MutableState.create(initialState)

    private val bluetoothStateObserver = object : StateObserver<Bluetooth.State> {
        override fun onNext(value: Bluetooth.State) {
            state.update { reduce(it, value) }
        }
    }

    private val locationInfoStateObserver =  object : StateObserver<LocationInfo.State>  {
        override fun onNext(value: LocationInfo.State) {
            state.update { reduce(it, value) }
        }
    }

    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(value: UserConfig?) {
            state.update { reduce(it, value) }
        }
    }

    /**
     * Until a source reports, the requirements it governs keep whatever status initialState gave
     * them.
     */
    init {
        locationInfo.state.addObserver(locationInfoStateObserver, eventsLoop)
        bluetooth.state.addObserver(bluetoothStateObserver, eventsLoop)
        userConfigState.addObserver(userConfigObserver, eventsLoop)
    }

    /**
     * Disabled grants the permission but denies LocationEnabled. So starting from the default
     * all-denied state, a Disabled report leaves LocationEnabled in the denied list.
     */
    private fun reduce(current: RequirementsManagerDep.State, state: LocationInfo.State): RequirementsManagerDep.State =
        when (state) {
            is LocationInfo.State.Denied -> current.onRequirementChanged(
                granted = listOf(),
                denied = listOf(RequirementDep.FineLocationPermission)
            )
            is LocationInfo.State.Disabled -> current.onRequirementChanged(
                granted = listOf(RequirementDep.FineLocationPermission),
                denied = listOf(RequirementDep.LocationEnabled)
            )
            is LocationInfo.State.Enabled -> current.onRequirementChanged(
                granted = listOf(
                    RequirementDep.LocationEnabled,
                    RequirementDep.FineLocationPermission
                ),
                denied = listOf()
            )
        }

    /**
     * Any Bluetooth state other than Disabled counts as BluetoothEnabled being granted.
     */
    private fun reduce(current: RequirementsManagerDep.State, state: Bluetooth.State): RequirementsManagerDep.State =
        when (state) {
            is Bluetooth.State.Disabled -> current.onRequirementChanged(
                granted = listOf(),
                denied = listOf(RequirementDep.BluetoothEnabled)
            )
            else -> current.onRequirementChanged(
                granted = listOf(RequirementDep.BluetoothEnabled),
                denied = listOf()
            )
        }

    private fun reduce(current: RequirementsManagerDep.State, userConfig: UserConfig?) =
        when (userConfig) {
            // A null config is treated as not authenticated.
            null -> current.onRequirementChanged(
                granted = listOf(),
                denied = listOf(RequirementDep.Authentication)
            )
            else -> current.onRequirementChanged(
                granted = listOf(RequirementDep.Authentication),
                denied = listOf()
            )
        }

    /**
     * Sorting by enum ordinal gives Denied lists the same order no matter which requirement
     * arrived first.
     */
    private fun List<RequirementDep>.distinctAndSort() = distinct().sortedBy { it.ordinal }

    private fun RequirementsManagerDep.State.onRequirementChanged(
        granted: List<RequirementDep>,
        denied: List<RequirementDep>
    ): RequirementsManagerDep.State {
        var state = this
        // Grants are applied before denials, so if a requirement appeared in both lists, the
        // denial would win.
        granted.forEach { requirement -> state = state.onRequirementGranted(requirement) }
        denied.forEach { requirement -> state = state.onRequirementDenied(requirement) }
        return state
    }

    /**
     * Coming from Granted, a denial yields Denied holding only this one requirement, because
     * Granted means nothing else is missing.
     */
    private fun RequirementsManagerDep.State.onRequirementDenied(requirement: RequirementDep) = when (this) {
        is RequirementsManagerDep.State.Granted -> Denied(listOf(requirement))
        is Denied -> when {
            // An already-denied requirement returns the receiver unchanged instead of building a
            // new state.
            requirements.contains(requirement) -> this
            else -> Denied((requirements + requirement).distinctAndSort())
        }
    }

    /**
     * Granting on Granted returns null, which the trailing elvis turns back into the unchanged
     * receiver. For example, Denied([BluetoothEnabled, Authentication]) granted Authentication
     * becomes Denied([BluetoothEnabled]), and then granting BluetoothEnabled empties the list and
     * yields Granted.
     */
    private fun RequirementsManagerDep.State.onRequirementGranted(requirement: RequirementDep) = when (this) {
        is RequirementsManagerDep.State.Granted -> null
        is Denied -> {
            val list = (requirements - requirement)
            when {
                list.isEmpty() -> RequirementsManagerDep.State.Granted
                else -> Denied(list.distinctAndSort())
            }
        }
    } ?: this

}
