/*
 * Holds two network callbacks of the update flow. FetchCallback turns the backend's answer into an
 * Update or a single UpdateReaderError. It checks, in order, the HTTP status, the body, the parsed
 * status, whether there is a payload, and the payload's state, context and commands.
 * ReportCallback only logs.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.configuration.ConfigPayloadParser
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.storage.Update
import java.io.IOException

/**
 * Takes the backend's answer to an update request: the update's commands and context, stored
 * under [hash], or the error that stops the update.
 */
internal class FetchCallback(
    private val logger: Log,
    private val onSuccess: (Update) -> Unit,
    private val onFailure: (UpdateReaderError) -> Unit,
    private val hash: String,
) : NetworkClient.Callback {

    /**
     * e may be null; it is only logged, and the error reported is always NetworkError.
     */
    override fun onFailure(e: IOException?) {
        logger.e("Request failed", e)
        onFailure(UpdateReaderError.NetworkError)
    }

    override fun onResponse(response: NetworkClient.Response) {
        try {
            if (!response.isSuccessful()) {
                logger.d("App <- Backend http code: ${response.getCode()}")
                // Only 401 maps to AuthRequired; every other unsuccessful HTTP code becomes
                // BackendError.
                return onFailure(if (response.getCode() == 401) UpdateReaderError.AuthRequired else UpdateReaderError.BackendError)
            }
            val body = response.body()
            logger.d("App <- Backend $body")
            // A null body and an empty body both count as EmptyResponse.
            if (body.isNullOrEmpty()) return onFailure(UpdateReaderError.EmptyResponse)
            val parsed = ResponseParser.create().parse(body)
            // The parsed status is separate from the HTTP code: a successful response can still
            // carry, for example, 503 inside.
            if (parsed.status != 200) {
                // Only statuses from 500 to 599 invalidate the URL; for example, 404 gives
                // BackendError and leaves the URL alone.
                if (parsed.status in 500..599) response.invalidateUrl()
                return onFailure(UpdateReaderError.BackendError)
            }
            if (!parsed.hasPayload) return onFailure(UpdateReaderError.EmptyPayload)
            val payload = parsed.payload(ConfigPayloadParser())
            // The first check that fails decides the error; the Update is built only when all
            // three pass.
            when {
                payload.state != "ISSUE_READER_COMMAND" -> onFailure(UpdateReaderError.UnsupportedConversation)
                payload.context == null -> onFailure(UpdateReaderError.EmptyContext)
                payload.commands.isEmpty() -> onFailure(UpdateReaderError.EmptyCommands)
                else -> onSuccess(Update(payload.context, payload.commands, hash))
            }
        } catch (e: IOException) {
            // An IOException thrown while reading or parsing becomes BackendError.
            logger.e("Response failed", e)
            onFailure(UpdateReaderError.BackendError)
        }
    }
}

/**
 * Takes the backend's answer to the report sent while the reader reboots: it is only logged.
 */
internal class ReportCallback(private val logger: Log) : NetworkClient.Callback {
    /**
     * Report outcomes never reach the update flow; failures and responses are only logged.
     */
    override fun onFailure(e: IOException?) = logger.e("Report failed", e)

    override fun onResponse(response: NetworkClient.Response) =
        logger.d("App <- Backend ${response.getCode()} ${response.body()}")
}
