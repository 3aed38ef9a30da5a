package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop

/**
 * Manages the feature flag for the new payment network timeout.
 */
internal interface NetworkTimeoutBetaFlagManager {

    /**
     * Returns true if the new payment network timeout should be set, false otherwise.
     */
    fun shouldSetNewTimeout(): Boolean

    companion object {
        /**
         * Each call builds a new instance, and each instance adds its own observer to the state.
         */
        fun create(userConfigState: State<UserConfig?>, eventsLoop: EventsLoop): NetworkTimeoutBetaFlagManager =
            NetworkTimeoutBetaFlagManagerImpl(userConfigState, eventsLoop)
    }
}
