/*
 * Narrows a requirements state so that only the listed requirements can keep it denied.
 */
package com.torlatro.sdk.core.requirements

fun RequirementsManagerDep.State.filter(filterBy: List<RequirementDep>) = when(this) {
    is RequirementsManagerDep.State.Granted -> this
    is RequirementsManagerDep.State.Denied ->
        requirements
            .filter {
                filterBy.contains(it)
            }
            .takeIf { it.isNotEmpty() }
            ?.let(RequirementsManagerDep.State::Denied)
            ?: RequirementsManagerDep.State.Granted
}
