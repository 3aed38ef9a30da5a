/*
 * Holds the login state in a LiveData that starts at Initial and hands the mutable side to
 * publicApis, which pushes the updates. Each new instance registers a state of its own.
 */
package com.torlatro.sdk.core.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * The merchant's login state, for the host app to observe.
 */
interface AuthStateProvider {
    val authState: LiveData<User.AuthState>
}

/**
 * Its state follows the user config state's updates, see [publicApis].
 */
internal class AuthStateProviderImpl : AuthStateProvider {
    private val state = MutableLiveData<User.AuthState>(User.AuthState.Initial)

    override val authState: LiveData<User.AuthState> = state

    init {
        publicApis.add(state)
    }
}
