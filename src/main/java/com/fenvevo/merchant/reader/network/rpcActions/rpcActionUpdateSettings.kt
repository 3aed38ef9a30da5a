/*
 * Builds the merchant service's updateSettings call, whose answer is read as reader configuration
 * details.
 */
package com.fenvevo.merchant.reader.network.rpcActions

import com.fenvevo.merchant.reader.jsonRpcUtilities.JsonRpcException
import com.fenvevo.merchant.reader.network.rpcEventGetReaderConfigurationDetails
import org.json.JSONObject

/**
 * Changes the merchant's settings; the backend answers with the reader configuration.
 */
class rpcActionUpdateSettings private constructor(private val settings: JSONObject) :
    rpcAction("merchant", "updateSettings") {

    /**
     * The whole settings object given to the constructor is sent as the params.
     */
    override val params: JSONObject get() = settings

    /**
     * Callers can cast the event to rpcEventGetReaderConfigurationDetails to read the feature
     * setting the backend returns.
     */
    override fun createEvent(response: JSONObject?, error: JsonRpcException?) =
        rpcEventGetReaderConfigurationDetails(response, error)

    /**
     * The private constructor makes this factory the only way in: changeFeatureSetting("a", "b")
     * sends the params {"feature_settings":{"a":"b"}}.
     */
    companion object {
        /** Sets the feature setting [name] to [value] (a FeatureSetting name). */
        @JvmStatic
        fun changeFeatureSetting(name: String, value: String) =
            rpcActionUpdateSettings(JSONObject().put("feature_settings", JSONObject().put(name, value)))
    }
}
