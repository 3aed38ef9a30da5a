package com.torlatro.sdk.analytics

import java.io.IOException
import com.torlatro.sdk.commons.util.Log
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
 * Posts the events as {"events": [...]} to [url].
 */
internal open class HttpAnalyticsClient(
    override val tag: String,
    private val url: String,
    private val httpClient: OkHttpClient = OkHttpClient()
) : AnalyticsClient {
    override fun send(events: List<JSONObject>): Boolean {
        val body = JSONObject().put("events", JSONArray(events)).toString().toRequestBody("application/json".toMediaType())
        return try {
            httpClient.newCall(Request.Builder().url(url).post(body).build()).execute().use { it.isSuccessful }
        } catch (e: IOException) {
            Log.analytics.w("$tag: sending failed", e)
            false
        }
    }
}
