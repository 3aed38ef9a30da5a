/*
 * Watches the state stream of each registered reader and drives the signature step of a card
 * transaction. When collection starts it arms a timeout. A collected signature is posted to the
 * backend, and a cancel fails the transaction. The outer manager keeps one ReaderStateObserver per
 * tag, and each observer subscribes to reader.state on eventsLoop, so its reducers and timeout
 * callbacks run on that loop. ResponseCallback turns the backend outcome into exactly one reader
 * command: either Approved, carrying the new card payment UUID, or Failed with a reason.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.network.SignatureRequest
import com.torlatro.sdk.feature.cardreader.payment.network.toSignaturePayload
import com.torlatro.sdk.feature.cardreader.payment.network.updateCardPaymentUUID
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.io.IOException
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.TimeUnit

internal class ReaderTransactionSignatureCollector(
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
) : ReaderStateManager {

    /**
     * Observers keyed by reader tag; read and written only inside synchronized(this) in register
     * and forget.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * The entry is removed under the lock, but the observer is unsubscribed from reader.state
     * after the lock is released; an unknown tag does nothing.
     */
    override fun forget(tag: String) {
        val readerStateObserver = synchronized(this) { observers.remove(tag) }
        readerStateObserver?.unregister()
    }

    /**
     * A duplicate tag throws AssertionError and leaves the existing observer in place. The new
     * observer is built and stored under the lock, and the instance returned from the synchronized
     * block subscribes after the lock is released. model is not used here.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        synchronized(this) {
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(
                tag,
                reader,
                networkModule,
                appInfo,
                platform,
                locationInfo,
                translations,
                eventsLoop,
            ).also {
                observers[tag] = it
            }
        }.register()
    }

    internal class ReaderStateObserver(
        private val tag: String,
        private val reader: Reader,
        private val networkModule: NetworkModule,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val translations: Translations,
        private val eventsLoop: EventsLoop,
        private val responseParser: ResponseParser = ResponseParser.create(),
    ) {

        private val logger = Log.readerSignatureCollector.get(tag)

        /**
         * Transaction ids whose signature timeout is still armed. Touched only on eventsLoop.
         */
        private val pendingTimeouts = mutableSetOf<UUID>()

        /**
         * Only the three signature collector states and Approved are handled; every other
         * ReaderState is ignored. Because register passes eventsLoop, onNext runs on that loop,
         * which is what keeps pendingTimeouts confined to it.
         */
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                when (state) {
                    is TransactionSignatureCollectorState.Collecting -> reduce(state)
                    is TransactionSignatureCollectorState.Collected -> reduce(state)
                    is TransactionSignatureCollectorState.Canceled -> reduce(state)
                    is TransactionReaderStates.Approved -> onTransactionApproved(state)
                    else -> {}
                }
            }
        }

        /**
         * Adds the id to pendingTimeouts, then schedules a 3 minute (INTERVAL_M) task keyed by
         * TAG_PREFIX, then the tag, then the transaction id. The task fails with SignatureTimeout
         * only if it can still remove the id. A Collected or Canceled state that arrives first
         * removes the id, so the timer then fires as a no-op.
         */
        private fun reduce(readerState: TransactionSignatureCollectorState.Collecting) {
            pendingTimeouts.add(readerState.transaction.id)
            eventsLoop.schedule("${TAG_PREFIX}$tag${readerState.transaction.id}", INTERVAL_M, TimeUnit.MINUTES) {
                if (pendingTimeouts.remove(readerState.transaction.id)) {
                    reader.command(
                        TransactionSignatureCollectorReaderCommand.Failed(
                            readerState.transaction.id,
                            TransactionFailureReason.SignatureTimeout(translations),
                        ),
                    )
                }
            }
        }

        /**
         * The timeout is disarmed first, so a late timer cannot fail a transaction whose signature
         * already arrived. A detached state stops after that, with no request and no command.
         * Otherwise a Disconnected connection fails the transaction with NetworkError without
         * sending anything, and any other connection state sends the signature.
         */
        private fun reduce(readerState: TransactionSignatureCollectorState.Collected) {
            pendingTimeouts.remove(readerState.transaction.id)
            if (readerState.isDetachedFromReader) return
            if (networkModule.connection is Connection.Disconnected) {
                reader.command(
                    TransactionSignatureCollectorReaderCommand.Failed(
                        readerState.transaction.id,
                        TransactionFailureReason.NetworkError(translations),
                    ),
                )
            } else {
                sendRequest(
                    readerState.info,
                    readerState.signature,
                    readerState.transaction,
                    readerState.transactionConfig,
                    readerState.payload,
                )
            }
        }

        /**
         * Disarms the timeout and always fails with SignatureCanceled; isDetachedFromReader is not
         * consulted here.
         */
        private fun reduce(readerState: TransactionSignatureCollectorState.Canceled) {
            pendingTimeouts.remove(readerState.transaction.id)
            reader.command(
                TransactionSignatureCollectorReaderCommand.Failed(
                    readerState.transaction.id,
                    TransactionFailureReason.SignatureCanceled(translations),
                ),
            )
        }

        /**
         * Acts only when the payload requires or allows a signature and the method is not Chip; in
         * every other case Approved is ignored here. A detached transaction is completed at once,
         * while an attached one shows a translated approved message with the Approved prompt.
         */
        private fun onTransactionApproved(state: TransactionReaderStates.Approved) {
            if ((state.payload.signatureRequired or state.payload.signatureOptional) && state.transactionConfig.method != PaymentMethod.Chip) {
                if (state.isDetachedFromReader) {
                    reader.command(TransactionReaderCommands.Complete(state.transaction.id))
                } else {
                    val approvedMessage = translations.translate(Translations.LocaleSource.Account, R.string.reader_display_purchase_approved_no_card)
                    reader.command(TransactionApprovedMessageCommand.ShowApprovedMessage(state.transaction.id, approvedMessage, ReaderPrompt.Approved))
                }
            }
        }

        private fun sendRequest(
            readerInfo: CardReaderInfo,
            signature: Signature,
            transactionInfo: TransactionInfo,
            transactionConfig: TransactionConfig,
            payload: TransactionApprovedPayload,
        ) {
            // The body combines app, platform and last known location with the transaction
            // reference, its local id, the signature and a reader identifier derived from the
            // model and its capabilities.
            val body = SignatureRequest
                .create(appInfo, platform.info, locationInfo.lastKnown)
                .reference(transactionInfo.reference)
                .localId(transactionInfo.id)
                .signature(signature)
                .identifier(readerInfo.model.identifier(readerInfo.capabilities))
                .protocolState("READY_TO_ISSUE_COMMAND")
                .build()
            logger.d("App -> Backend $body")
            // Sent through the network client taken from the transaction config, to the model's
            // signatureUrl, which throws AssertionError for any model other than the four Datecs
            // ones. The result arrives later in ResponseCallback, which carries the transaction id
            // and the approved payload it will rebuild.
            transactionConfig.networkClient.request(
                readerInfo.model.signatureUrl,
                body,
                ResponseCallback(
                    transactionInfo.id,
                    logger,
                    reader,
                    responseParser,
                    translations,
                    payload,
                ),
            )
        }

        fun register() {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }

        internal sealed class State(val isAuthorized: Boolean) {
            class AuthorizationState(isAuthorized: Boolean) : State(isAuthorized)
        }

        /**
         * Every path through this callback issues exactly one command for transaction id.
         */
        internal class ResponseCallback(
            private val id: UUID,
            private val logger: Log,
            private val reader: Reader,
            private val responseParser: ResponseParser,
            private val translations: Translations,
            private val basePayload: TransactionApprovedPayload,
        ) : NetworkClient.Callback {

            /**
             * Failing to get any response, with e possibly null, is reported as NetworkError.
             */
            override fun onFailure(e: IOException?) {
                logger.e("Request failed", e)
                reader.command(
                    TransactionSignatureCollectorReaderCommand.Failed(
                        id,
                        TransactionFailureReason.NetworkError(translations),
                    ),
                )
            }

            /**
             * Checks run in this order: an HTTP failure gives AuthRequired for 401 and
             * BackendError for any other code; a null or empty body gives EmptyResponse; a parsed
             * status other than 200 gives BackendError; a missing payload gives EmptyPayload;
             * otherwise the result is Approved. For example, HTTP 200 with a body status of 503
             * gives BackendError and also invalidates the URL. An IOException while reading or
             * parsing becomes NetworkError.
             */
            override fun onResponse(response: NetworkClient.Response) {
                try {
                    if (!response.isSuccessful()) {
                        logger.d("App <- Backend http code: ${response.getCode()}")
                        reader.command(
                            if (response.getCode() == 401) {
                                TransactionSignatureCollectorReaderCommand.Failed(
                                    id,
                                    TransactionFailureReason.AuthRequired(translations),
                                )
                            } else {
                                TransactionSignatureCollectorReaderCommand.Failed(
                                    id,
                                    TransactionFailureReason.BackendError(translations, null),
                                )
                            },
                        )
                    } else {
                        val body = response.body()
                        logger.d("App <- Backend $body")
                        if (body.isNullOrEmpty()) {
                            reader.command(
                                TransactionSignatureCollectorReaderCommand.Failed(
                                    id,
                                    TransactionFailureReason.EmptyResponse(translations),
                                ),
                            )
                        } else {
                            val responsePayload = responseParser.parse(body)
                            if (responsePayload.status != 200)  {
                                reader.command(
                                    TransactionSignatureCollectorReaderCommand.Failed(
                                        id,
                                        TransactionFailureReason.BackendError(translations, null),
                                    ),
                                )
                                // A body status from 500 to 599 (HTTP_INTERNAL_ERROR is 500) also
                                // invalidates the URL after the failure is sent; 4xx statuses do
                                // not.
                                if (responsePayload.status in HttpURLConnection.HTTP_INTERNAL_ERROR..HttpURLConnection.HTTP_INTERNAL_ERROR + 99) {
                                    response.invalidateUrl()
                                }
                            } else if (!responsePayload.hasPayload) {
                                reader.command(
                                    TransactionSignatureCollectorReaderCommand.Failed(
                                        id,
                                        TransactionFailureReason.EmptyPayload(translations),
                                    ),
                                )
                            } else {
                                // The payload sent back is basePayload with only its card payment
                                // UUID replaced by the one from the response.
                                val signaturePayload = responsePayload.toSignaturePayload()
                                reader.command(
                                    TransactionReaderCommands.Approved(
                                        id,
                                        basePayload.updateCardPaymentUUID(signaturePayload.cardPaymentUUID),
                                    ),
                                )
                            }
                        }
                    }
                } catch (e: IOException) {
                    logger.e("Response processing failed", e)
                    reader.command(
                        TransactionSignatureCollectorReaderCommand.Failed(
                            id,
                            TransactionFailureReason.NetworkError(translations),
                        ),
                    )
                }
            }
        }
    }

}
