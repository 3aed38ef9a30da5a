/*
 * Mirrors the user config pushed by TorlatroAuth into a MutableState, and turns both config
 * callbacks and auth-state callbacks into User.AuthState values posted to publicApis. The init
 * block registers both listeners, so updates start as soon as an instance exists. updateConfig
 * stores the latest config before any later auth-state event reads it, which lets LOGGED_IN carry
 * user info. Reads, observer calls and external update calls all go straight to delegate.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.TorlatroAuth
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop

@Suppress("DEPRECATION")
internal class MutableUserConfigState(private val auth: TorlatroAuth) : MutableState<UserConfig?> {

    private val delegate: MutableState<UserConfig?> = MutableState.create(null)

    /**
     * Last config from the listener. External update calls change only delegate, never this field,
     * so updateState does not see them.
     */
    private var config: UserConfig? = null

    init {
        @Suppress("DEPRECATION") auth.registerUserConfigUpdateListener {
            updateConfig(it)
        }
        @Suppress("DEPRECATION") auth.registerAuthStateUpdateListener {
            updateState(it)
        }
    }

    override val value: UserConfig?
        get() = delegate.value

    override fun addObserver(observer: StateObserver<UserConfig?>) {
        delegate.addObserver(observer)
    }

    override fun addObserver(observer: StateObserver<UserConfig?>, eventsLoop: EventsLoop) {
        delegate.addObserver(observer, eventsLoop)
    }

    override fun removeObserver(observer: StateObserver<UserConfig?>) {
        delegate.removeObserver(observer)
    }

    override fun update(action: (UserConfig?) -> UserConfig?): Boolean {
        return delegate.update(action)
    }

    private fun updateConfig(userConfig: UserConfig?) {
        this.config = userConfig

        delegate.update { userConfig }

        // A null config means logged out. Otherwise LoggedIn carries the user info converted by
        // toInfo.
        val state: User.AuthState = if (userConfig == null) {
            User.AuthState.LoggedOut
        } else {
            User.AuthState.LoggedIn(userConfig.userInfo.toInfo())
        }

        // Posting only when the value differs skips repeated states, e.g. two identical configs in
        // a row.
        publicApis.forEach {
            if (it.value != state) it.postValue(state)
        }
    }

    private fun updateState(authState: AuthState) {
        val state: User.AuthState = when (authState) {
            AuthState.INITIALIZING -> User.AuthState.Initial
            AuthState.LOGGED_OUT, AuthState.LOGGING_OUT -> User.AuthState.LoggedOut
            // If no config has arrived yet, LoggingIn is reported until updateConfig supplies user
            // info.
            AuthState.LOGGED_IN -> (config?.userInfo?.toInfo()
                ?.let { User.AuthState.LoggedIn(it) } ?: User.AuthState.LoggingIn)
            AuthState.LOGGING_IN -> User.AuthState.LoggingIn
        }

        publicApis.forEach {
            if (it.value != state) it.postValue(state)
        }
    }
}
