/*
 * Sends an analytics event when the SDK screen closes before its action ran; create binds the
 * reporter to one Analytics instance, which every report goes through.
 */
package com.torlatro.sdk.ui

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import org.json.JSONObject

/**
 * Reports what happens to the SDK's screen.
 */
internal interface TorlatroActivityReporter {
    /**
     * The screen closed before the action ran, for [reason].
     */
    fun reportUnexpectedActivityFinish(reason: String)

    companion object {
        fun create(analytics: Analytics): TorlatroActivityReporter = object : TorlatroActivityReporter {
            override fun reportUnexpectedActivityFinish(reason: String) {
                // Each call dispatches one event, with the reason under the JSON key "reason".
                analytics.dispatch(
                    Gdp.Event("TorlatroSDK", "Core", "TorlatroSDKActivity", "UnexpectedActivityFinish", JSONObject().put("reason", reason))
                )
            }
        }
    }
}
