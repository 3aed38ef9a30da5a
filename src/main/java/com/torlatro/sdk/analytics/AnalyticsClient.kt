/*
 * Turns one batch of stored events into a single HTTP POST and tells whether the backend accepted
 * it. The two concrete clients differ only in their tag and in the backend service name their URL
 * lambda resolves. That URL is looked up through the auth library's service provider on every
 * send, so a failed lookup shows up as a failed send and not at construction. A false result makes
 * the dispatcher stop and leave the batch stored.
 */
package com.torlatro.sdk.analytics

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.auth.ServiceProviderImpl
import com.zalsavel.android.auth.TorlatroAuth
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the stored events of one [tag] to its backend.
 */
internal interface AnalyticsClient {
    val tag: String

    /**
     * True when the backend took the events.
     */
    fun send(events: List<JSONObject>): Boolean
}

/**
 * Posts the events as {"events": [...]} to the URL that [url] tells at each sending.
 */
internal open class HttpAnalyticsClient(
    override val tag: String,
    private val url: () -> String,
    private val httpClient: OkHttpClient = OkHttpClient()
) : AnalyticsClient {
    override fun send(events: List<JSONObject>): Boolean {
        val body = JSONObject().put("events", JSONArray(events)).toString().toRequestBody("application/json".toMediaType())
        return try {
            // The URL lambda runs here, inside the try; use closes the response, and isSuccessful
            // is true only for an HTTP 2xx status.
            httpClient.newCall(Request.Builder().url(url()).post(body).build()).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            // Any exception, from the URL lookup or from the call, is logged and counted as a
            // rejected batch instead of being thrown.
            Log.analytics.w("$tag: sending failed", e)
            false
        }
    }
}

/**
 * The performance events' client, sending to the backend's logging service.
 */
internal class HerdAnalyticsClient(url: () -> String) : HttpAnalyticsClient(Herd.TAG, url) {
    companion object {
        /**
         * The lambda defers the service lookup to each send, so creating the client touches
         * neither the auth instance nor the service provider.
         */
        fun create(isDebug: Boolean): AnalyticsClient = HerdAnalyticsClient { serviceUrl("LOGGING_SERVICE") }
    }
}

/**
 * The product events' client, sending to the backend's tracking service.
 */
internal class GdpAnalyticsClient(url: () -> String) : HttpAnalyticsClient(Gdp.TAG, url) {
    companion object {
        fun create(isDebug: Boolean): AnalyticsClient = GdpAnalyticsClient { serviceUrl("TRACKING") }
    }
}

/**
 * The URL of [service] among the service URLs of the SDK's backend environment, which is already
 * the test or production one that isDebug tells (see makeEnvironment).
 */
private fun serviceUrl(service: String): String =
    ServiceProviderImpl(TorlatroAuth.instance).getServiceUrls(service).getOrThrow().urls.first().url
