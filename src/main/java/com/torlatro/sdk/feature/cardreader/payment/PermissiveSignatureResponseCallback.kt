/*
 * Handles the backend's reply to a signature request that is sent when a fast-contactless approval
 * needs a signature that may be skipped. On success, it takes the card payment UUID from the
 * reply, puts it into the payload the reader already approved, and commands the reader with
 * Approved. Every other outcome ends in the injected failedCommand with the transaction id and a
 * translated reason. Those outcomes are a transport failure, an unsuccessful HTTP code, an empty
 * body, a parsed status other than 200, a missing payload, or an IOException while reading. The
 * callback holds only its constructor values and no other state.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.BackendError
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.EmptyPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.EmptyResponse
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.NetworkError
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands.Approved
import com.torlatro.sdk.feature.cardreader.payment.network.toSignaturePayload
import com.torlatro.sdk.feature.cardreader.payment.network.updateCardPaymentUUID
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

import java.io.IOException
import java.util.UUID

/**
 * failedCommand decides how failures reach the reader. The authorizer passes its
 * fastContactlessFailedCommand here, so failures become FastContactlessFailed rather than the
 * generic Failed command.
 */
internal class PermissiveSignatureResponseCallback(
    private val id: UUID,
    private val logger: Log,
    private val reader: Reader,
    private val responseParser: ResponseParser,
    private val translations: Translations,
    private val basePayload: TransactionApprovedPayload,
    private val failedCommand: (UUID, TransactionFailureReason) -> Unit
) : NetworkClient.Callback {

    override fun onFailure(e: IOException?) {
        logger.e("Request failed", e)
        failedCommand(id, NetworkError(translations))
    }

    override fun onResponse(response: NetworkClient.Response) {
        try {
            // An unsuccessful HTTP code is reported as BackendError with no error detail. Unlike
            // the body-level status check below, this path never calls invalidateUrl.
            if (!response.isSuccessful()) {
                logger.d("App <- Backend http code: ${response.getCode()}")
                failedCommand(id, BackendError(translations, null))
            } else {
                val body = response.body()
                logger.d("App <- Backend $body")
                // Null and empty bodies are both reported as EmptyResponse before parsing, so the
                // parser is never handed either.
                if (body.isNullOrEmpty()) {
                    failedCommand(id, EmptyResponse(translations))
                    return
                }

                val parsedResponse = responseParser.parse(body)
                // The status inside the parsed body is checked separately from the HTTP code. For
                // example, HTTP 200 carrying status 503 fails with BackendError and then calls
                // invalidateUrl, while status 404 fails without invalidating. The failure is sent
                // before the invalidation.
                if (parsedResponse.status != 200) {
                    failedCommand(id, BackendError(translations, null))
                    if (parsedResponse.status in 500..599) {
                        response.invalidateUrl()
                    }
                    return
                }

                if (!parsedResponse.hasPayload) {
                    failedCommand(id, EmptyPayload(translations))
                    return
                }
                val payload = parsedResponse.toSignaturePayload()

                // The approval sent to the reader is basePayload with its card payment UUID
                // replaced by the one from the signature reply.
                val updatedPayload = basePayload.updateCardPaymentUUID(payload.cardPaymentUUID)
                reader.command(Approved(id, updatedPayload))
            }
        } catch (e: IOException) {
            // An IOException thrown anywhere in the success path is reported as NetworkError, the
            // same reason onFailure uses for transport failures.
            logger.e("Response processing failed", e)
            failedCommand(id, NetworkError(translations))
        }
    }
}
