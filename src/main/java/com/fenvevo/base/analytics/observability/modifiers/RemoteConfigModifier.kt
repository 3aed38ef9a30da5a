/*
 * Attaches the time of the last successful remote config fetch to exceptions, events and traces.
 * It is read from RemoteConfig on each access, so each record carries the value current at that
 * moment.
 */
package com.fenvevo.base.analytics.observability.modifiers

import com.fenvevo.analyticskit.RemoteConfig
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.core.modifier.EventModifier
import com.fenvevo.observabilitylib.core.modifier.ExceptionModifier
import com.fenvevo.observabilitylib.core.modifier.TraceModifier
import javax.inject.Inject

internal class RemoteConfigModifier @Inject constructor(
    private val remoteConfig: RemoteConfig,
) : ExceptionModifier,
    EventModifier,
    TraceModifier {

    override val parameters: Map<String, LogParameterValue>
        get() = mapOf(
            FIREBASE_REMOTE_CONFIG_LAST_FETCH_TIME to LogParameterValue.LongLiteral(
                value = remoteConfig.lastSuccessfulFetchTimeMillis(),
            ),
        )

    private companion object {
        const val FIREBASE_REMOTE_CONFIG_LAST_FETCH_TIME = "firebase.remote_config_last_fetch_time"
    }
}
