package com.fenvevo.merchant.reader.network

import com.fenvevo.merchant.reader.jsonRpcUtilities.JsonRpcException
import com.fenvevo.merchant.reader.models.FeatureSetting
import com.fenvevo.merchant.reader.network.rpcEvents.rpcEvent
import org.json.JSONObject

/**
 * The reader configuration of the merchant as the backend sends it.
 */
class rpcEventGetReaderConfigurationDetails(response: JSONObject?, error: JsonRpcException?) : rpcEvent(response, error) {

    /** Null when the answer doesn't carry the setting. */
    val readerPaymentFeatureSetting: FeatureSetting?
        get() = result?.optJSONObject("feature_settings")?.optString("reader_payment")
            ?.let { name -> FeatureSetting.entries.firstOrNull { it.name == name } }
}
