/*
 * Reports the mobile network the device is registered on: the operator code split into its country
 * and network parts, plus the operator's display name. The TelephonyManager is looked up on each
 * read. If it is missing, every value is null before passing through
 * observabilityStringValueOrEmpty, so the map always holds the same three keys.
 */
package com.fenvevo.base.analytics.observability.modifiers

import android.content.Context
import android.telephony.TelephonyManager
import com.fenvevo.base.analytics.observability.observabilityStringValueOrEmpty
import com.fenvevo.observabilitylib.core.LogParameterValue
import com.fenvevo.observabilitylib.core.modifier.EventModifier
import com.fenvevo.observabilitylib.core.modifier.ExceptionModifier
import com.fenvevo.observabilitylib.core.modifier.TraceModifier
import javax.inject.Inject

internal class NetworkModifier @Inject constructor(
    private val context: Context,
) : EventModifier,
    ExceptionModifier,
    TraceModifier {

    override val parameters: Map<String, LogParameterValue>
        get() {
            // The safe cast gives null, rather than throwing, when the service is absent or of
            // another type.
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            return mapOf(
                HOST_CARRIER_MCC to telephonyManager?.networkOperator?.take(3).observabilityStringValueOrEmpty(),
                HOST_CARRIER_MNC to telephonyManager?.networkOperator?.drop(3).observabilityStringValueOrEmpty(),
                HOST_CARRIER_NAME to telephonyManager?.networkOperatorName.observabilityStringValueOrEmpty(),
            )
        }

    companion object {
        private const val HOST_CARRIER_MCC = "net.host.carrier.mcc"
        private const val HOST_CARRIER_MNC = "net.host.carrier.mnc"
        private const val HOST_CARRIER_NAME = "net.host.carrier.name"
    }
}
