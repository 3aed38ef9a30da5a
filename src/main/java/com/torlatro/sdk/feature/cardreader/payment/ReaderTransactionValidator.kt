/*
 * For each registered reader, waits for the Validating state, posts the reader's card response to
 * the backend's payment URL, and turns the answer into a command back to the same reader. The
 * command is SetValidated with the approved payload, or Failed with a reason. register installs a
 * state observer on the events loop under a tag, and forget removes it; the tag map is guarded by
 * the validator's monitor. The request goes through the transaction configuration's own network
 * client, and ResponseCallback handles the reply asynchronously, holding the reader and
 * transaction it answers for.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionRequest
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionPayload
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.io.IOException
import java.util.Calendar
import java.util.UUID

/**
 * Once the card has run the backend's commands, sends the card's answer to the backend and hands its
 * final word back to the reader: validated with the approval, or failed.
 */
internal class ReaderTransactionValidator(
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val profile: State<UserConfig?>,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
    private val reporter: TransactionAnalyticsReporter,
    private val calendarFactory: () -> Calendar,
    private val offlinePaymentManager: OfflinePaymentManager,
    private val networkTimeoutBetaFlagManager: NetworkTimeoutBetaFlagManager,
) : ReaderStateManager {

    /**
     * Maps each tag to its reader and observer, so forget can unsubscribe from the right reader.
     */
    private val observers = mutableMapOf<String, Pair<Reader, StateObserver<ReaderState>>>()

    override fun forget(tag: String) {
        // Unknown tags are ignored, and the unsubscribe runs after the lock is released.
        synchronized(this) { observers.remove(tag) }?.let { (reader, observer) -> reader.state.removeObserver(observer) }
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val logger = Log.readerTransactionValidator[tag]
        // The logger is looked up once per tag at register time. The observer runs on the events
        // loop and acts only on Validating states.
        val observer = StateObserver<ReaderState> { state ->
            if (state is TransactionReaderStates.Validating) onValidating(reader, logger, state)
        }
        synchronized(this) {
            // A tag can be registered once until it is forgotten; a repeat throws before any
            // observer is added to the reader.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            observers[tag] = reader to observer
        }
        // Subscribes only after the map entry is stored, so a forget that follows register finds
        // the entry.
        reader.state.addObserver(observer, eventsLoop)
    }

    private fun onValidating(reader: Reader, logger: Log, state: TransactionReaderStates.Validating) {
        val transaction = state.transaction
        // With no connection, the transaction fails at once with a network error and no request is
        // built or sent.
        if (networkModule.connection is Connection.Disconnected) {
            reader.command(TransactionValidatorStateReaderCommand.Failed(transaction.id, TransactionFailureReason.NetworkError(translations)))
            return
        }
        val config = state.transactionConfig
        // The request carries the transaction's amount, reference, currency, local id and payment
        // properties, the reader identifier for its model and capabilities, the configuration's
        // context and descriptors, and the reader's response. It also carries the calendar's
        // offset in seconds, and the protocol state marks it as the answer from the reader.
        val request = TransactionRequest.create(appInfo, platform.info, locationInfo.lastKnown)
            .amount(transaction.amount)
            .reference(transaction.reference)
            .currency(transaction.currency)
            .identifier(state.info.model.identifier(state.info.capabilities))
            .localId(transaction.id)
            .context(config.context)
            .responses(state.response)
            .descriptors(config.descriptors)
            .protocolState("RESPONSE_FROM_READER")
            .paymentProperties(transaction.readerPaymentProperties)
            .timeZoneOffset(calendarFactory().getOffsetInSeconds())
            .build()
        logger.d("App -> Backend $request")
        // The URL is chosen by the configured method for this reader model. The callback keeps the
        // reader and transaction so the reply goes back to them.
        config.networkClient.request(config.method.paymentUrl(state.info.model), request, ResponseCallback(logger, reader, transaction, translations))
    }

    /**
     * Turns the backend's answer into the reader's command. Any answer other than a finished
     * conversation fails the transaction.
     */
    internal class ResponseCallback(
        private val logger: Log,
        private val reader: Reader,
        private val transaction: TransactionInfo,
        private val translations: Translations,
        private val responseParser: ResponseParser = ResponseParser.create(),
    ) : NetworkClient.Callback {

        /**
         * Every failure path ends here, with the reason reported against the transaction's id.
         */
        private fun fail(reason: TransactionFailureReason) =
            reader.command(TransactionValidatorStateReaderCommand.Failed(transaction.id, reason))

        /**
         * A request that got no response is reported as a network error; e may be null.
         */
        override fun onFailure(e: IOException?) {
            logger.e("Request failed", e)
            fail(TransactionFailureReason.NetworkError(translations))
        }

        override fun onResponse(response: NetworkClient.Response) {
            try {
                // An HTTP failure: 401 becomes AuthRequired, and any other code becomes a backend
                // error with no detail.
                if (!response.isSuccessful()) {
                    logger.d("App <- Backend http code: ${response.getCode()}")
                    fail(if (response.getCode() == 401) TransactionFailureReason.AuthRequired(translations) else TransactionFailureReason.BackendError(translations, null))
                    return
                }
                val body = response.body()
                logger.d("App <- Backend $body")
                // A null or empty body cannot be parsed, so it fails as an empty response.
                if (body.isNullOrEmpty()) {
                    fail(TransactionFailureReason.EmptyResponse(translations))
                    return
                }
                val parsed = responseParser.parse(body)
                // The status inside the parsed body is checked separately from the HTTP code:
                // anything but 200 fails. A status from 500 to 599 also invalidates the URL, after
                // the reader has been told.
                if (parsed.status != 200) {
                    fail(TransactionFailureReason.BackendError(translations, null))
                    if (parsed.status in 500..599) response.invalidateUrl()
                    return
                }
                // A 200 status without a payload still fails.
                if (!parsed.hasPayload) {
                    fail(TransactionFailureReason.EmptyPayload(translations))
                    return
                }
                val payload = parsed.toTransactionPayload()
                when {
                    // Any state other than COMMUNICATION_FINISHED fails as an unsupported
                    // conversation, whatever the result says.
                    payload.state != "COMMUNICATION_FINISHED" -> fail(TransactionFailureReason.UnsupportedConversation(translations))
                    // Only TRANSACTION_APPROVED validates, and the approved payload is passed to
                    // the reader.
                    payload.result == "TRANSACTION_APPROVED" ->
                        reader.command(TransactionValidatorStateReaderCommand.SetValidated(transaction.id, parsed.toTransactionApprovedPayload()))
                    else -> {
                        // Any other result is treated as a decline. Its title and description are
                        // translated in the device locale and sent with the result code and the
                        // backend's transaction id.
                        val declined = parsed.toTransactionDeclinedPayload()
                        val title = translations.translate(Translations.LocaleSource.Device, declined.title)
                        val description = translations.translate(Translations.LocaleSource.Device, declined.description)
                        fail(TransactionFailureReason.BackendError(title, description, payload.result, declined.transactionId))
                    }
                }
            } catch (e: IOException) {
                // Read or parse errors become an empty-response failure, so a broken body still
                // ends the transaction on the reader.
                logger.e("Response processing failed", e)
                fail(TransactionFailureReason.EmptyResponse(translations))
            }
        }
    }
}
