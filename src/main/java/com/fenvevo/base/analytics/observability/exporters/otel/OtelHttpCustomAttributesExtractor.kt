/*
 * Adds custom attributes to OkHttp client spans. At start it copies the mapper's modifier-based
 * attributes, and for URLs containing an OTP marker it replaces the recorded URL with the part
 * before the query. At end it reads the request and response bodies. When both contain JSON-RPC,
 * it records the RPC system, method, version and request id, plus any error code and message.
 */
package com.fenvevo.base.analytics.observability.exporters.otel

import com.google.gson.Gson
import com.google.gson.JsonObject
import io.opentelemetry.api.common.AttributesBuilder
import io.opentelemetry.context.Context
import io.opentelemetry.instrumentation.api.instrumenter.AttributesExtractor
import io.opentelemetry.semconv.SemanticAttributes
import javax.inject.Inject
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

class OtelHttpCustomAttributesExtractor @Inject constructor(
    private val otelNetworkAttributesMapper: OtelNetworkAttributesMapper,
    private val gson: Gson,
) : AttributesExtractor<Request, Response> {
    override fun onStart(
        attributes: AttributesBuilder,
        parentContext: Context,
        request: Request,
    ) {
        attributes.putAll(otelNetworkAttributesMapper.fromModifiersToAttributes())
        val requestURL = request.url.toString()
        // For example, a URL ending in /verify?otp=123 is recorded as ending in /verify.
        if (requestURL.contains("otp=") || requestURL.contains("otp_")) {
            attributes.put(
                SemanticAttributes.HTTP_URL, requestURL.substringBefore("?")
            )
        }
    }

    override fun onEnd(
        attributes: AttributesBuilder,
        context: Context,
        request: Request,
        response: Response?,
        error: Throwable?,
    ) {
        // Any parse or read failure is swallowed, and because runCatching is inline, the early
        // returns leave onEnd without adding any attributes.
        runCatching {
            val requestBuffer = Buffer()
            request.body?.writeTo(requestBuffer)
            val jsonRpcRequest = requestBuffer.readUtf8().takeIf { it.contains("jsonrpc") } ?: return
            val jsonRequest = gson.fromJson(jsonRpcRequest, JsonObject::class.java)
            // peekBody reads a copy, so the caller can still consume the response body.
            val jsonResponse = response
                ?.peekBody(Long.MAX_VALUE)
                ?.string()
                ?.takeIf { it.contains("jsonrpc") }
                ?.let {
                    gson.fromJson(it, JsonObject::class.java)
                } ?: return
            attributes.put(SemanticAttributes.RPC_SYSTEM, "jsonrpc")
            // The method and id come from the request, while the version comes from the response.
            attributes.put(SemanticAttributes.RPC_METHOD, jsonRequest.optString("method"))
            attributes.put(SemanticAttributes.RPC_JSONRPC_VERSION, jsonResponse.optString("jsonrpc"))
            attributes.put(SemanticAttributes.RPC_JSONRPC_REQUEST_ID, jsonRequest.optString("id"))
            jsonResponse.get("error")
                ?.asJsonObject
                ?.let { errorNode ->
                    val code = errorNode.optLong("code")
                    val message = errorNode.optString("message")
                    attributes.put(SemanticAttributes.RPC_JSONRPC_ERROR_CODE, code)
                    attributes.put(SemanticAttributes.RPC_JSONRPC_ERROR_MESSAGE, message)
                }
        }
    }

    /**
     * Absent fields become an empty string or 0 rather than null.
     */
    private fun JsonObject.optString(name: String) = get(name)?.asString.orEmpty()
    private fun JsonObject.optLong(name: String) = get(name)?.asLong ?: 0
}
