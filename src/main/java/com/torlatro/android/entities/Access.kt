/*
 * The user's permission set. Access(setOf(...)) builds an AccessImpl through the callable
 * companion, and equality compares the sets.
 */
package com.torlatro.android.entities

/**
 * What the logged-in user may do in the organization.
 */
interface Access {
    val permissions: Set<String>

    companion object : (Set<String>) -> Access {
        override fun invoke(permissions: Set<String>): Access = AccessImpl(permissions)
    }
}

internal data class AccessImpl(override val permissions: Set<String>) : Access
