/*
 * Answers the new network timeout beta flag from the latest user config, which an observer added
 * at construction keeps current.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop

internal class NetworkTimeoutBetaFlagManagerImpl(
    userConfigState: State<UserConfig?>,
    eventsLoop: EventsLoop,
) : NetworkTimeoutBetaFlagManager {

    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(state: UserConfig?) {
            userConfig = state
        }
    }

    /**
     * Declared before the init block, so its null initializer runs before the observer is added
     * and cannot overwrite a delivered config. A null config, user info or feature list reads as
     * false.
     */
    private var userConfig: UserConfig? = null

    init {
        userConfigState.addObserver(userConfigObserver, eventsLoop)
    }

    override fun shouldSetNewTimeout(): Boolean = userConfig?.userInfo?.betaFeatures?.contains(BETA_FLAG_NEW_NETWORK_TIMEOUT) ?: false
}
