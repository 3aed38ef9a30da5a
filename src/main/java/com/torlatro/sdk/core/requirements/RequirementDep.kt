/*
 * Enumerates four dependencies; the declaration order is the order in which they are asked for.
 */
package com.torlatro.sdk.core.requirements

/**
 * What a running feature keeps depending on, in the order the requirements screen asks for it.
 */
enum class RequirementDep {
    Authentication,
    FineLocationPermission,
    LocationEnabled,
    BluetoothEnabled,
}
