/*
 * Turns reader states that need a backend decision into network requests and reader commands.
 * ReaderTransactionAuthorizer keeps one ReaderStateObserver per reader tag, and each observer
 * watches its reader's state and the user config on the events loop. Online, a Required state
 * becomes a TransactionRequest whose ResponseCallback maps the backend's protocol state to Failed,
 * Batch or fast-contactless commands. A Batch is then fed to the reader one command at a time
 * until every command has a result. Offline, the reader's response is verified and the outcome
 * stored through OfflinePaymentManager. In fast-contactless mode, a failed request is followed up
 * by a recovery call keyed by the client session id.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.util.Log
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.network.MerchantDeclineReason
import com.torlatro.sdk.feature.cardreader.payment.network.SignatureRequest
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionPayload
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionRequest
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionCommandAndFinishedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionCommandsPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionPayload
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.payment.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.feature.cardreader.payment.offline.receipt.VerifyOnlineAuthEventResult
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.io.IOException
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Created lazily as a child of Log.transaction; each ReaderStateObserver derives its own logger
 * from it by reader tag.
 */
val Log.Companion.readerTransactionAuthorizer: Log by lazy { Log.transaction["ReaderTransactionAuthorizer"] }

private const val ONLINE_PIN_CONTEXT = "op"

/**
 * The lifecycle for each tag is register, then forget. Both change observers under
 * synchronized(this), while the observer's own register and unregister run after the lock is
 * released. This means the lock is never held while observers are attached to or removed from
 * state.
 */
internal class ReaderTransactionAuthorizer constructor(
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
    private val profile: State<UserConfig?>,
    private val reporter: TransactionAnalyticsReporter,
    private val fastContactlessManager: FastContactlessManager,
    private val calendarFactory: () -> Calendar,
    private val offlinePaymentManager: OfflinePaymentManager,
    private val networkTimeoutBetaFlagManager: NetworkTimeoutBetaFlagManager
) : ReaderStateManager {

    /**
     * Keyed by reader tag; register enforces at most one observer per tag.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * An unknown tag is a no-op: remove returns null, so unregister is skipped.
     */
    override fun forget(tag: String) {
        val readerStateObserver = synchronized(this) {
            observers.remove(tag)
        }

        readerStateObserver?.unregister()
    }

    override fun register(
        tag: String,
        model: ReaderModel,
        reader: Reader
    ) {
        // Registering an existing tag throws AssertionError and leaves the current observer in
        // place; forget must be called first.
        val readerStateObserver = synchronized(this) {
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            val readerStateObserver = ReaderStateObserver(
                tag = tag,
                reader = reader,
                networkModule = networkModule,
                appInfo = appInfo,
                platform = platform,
                locationInfo = locationInfo,
                translations = translations,
                userConfigState = profile,
                reporter = reporter,
                fastContactlessManager = fastContactlessManager,
                calendarFactory = calendarFactory,
                offlinePaymentManager = offlinePaymentManager,
                networkTimeoutBetaFlagManager = networkTimeoutBetaFlagManager
            )

            observers[tag] = readerStateObserver
            readerStateObserver
        }

        // The observer is attached to the events loop only after the map already holds it.
        readerStateObserver.register(eventsLoop)
    }

    /**
     * Holds the per-reader authorization logic. Its handlers report outcomes by sending commands
     * to reader. The cached userConfig is fed by userConfigObserver on the same events loop as the
     * state observer. By default, one ResponseParser from ResponseParser.create() is shared by
     * every request callback this observer creates.
     */
    internal class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val networkModule: NetworkModule,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val translations: Translations,
        private val userConfigState: State<UserConfig?>,
        private val responseParser: ResponseParser = ResponseParser.create(),
        private val reporter: TransactionAnalyticsReporter,
        private val fastContactlessManager: FastContactlessManager,
        private val calendarFactory: () -> Calendar,
        private val offlinePaymentManager: OfflinePaymentManager,
        private val networkTimeoutBetaFlagManager: NetworkTimeoutBetaFlagManager
    ) {

        /**
         * Tagged with the reader tag so log lines from different readers can be told apart.
         */
        private val logger = Log.readerTransactionAuthorizer.get(tag)

        /**
         * Null until userConfigObserver delivers a value, and null again whenever the state holds
         * null. onSignatureRequired treats null as not authenticated.
         */
        private var userConfig: UserConfig? = null

        private val readerStateObserver = object : StateObserver<ReaderState> {

            // Reader states that are not listed fall through the when without any action, so
            // states meant for other state managers are ignored here.
            override fun onNext(state: ReaderState) {
                when (state) {
                    is TransactionAuthorizerState.Required -> onRequired(state)
                    is TransactionAuthorizerState.Batch -> onBatch(state)
                    is TransactionAuthorizerState.FastContactlessApproved -> onFastContactlessApproved(
                        state
                    )
                    is TransactionAuthorizerState.FastContactlessCommandFailed -> onFastContactlessCommandFailed(
                        state
                    )
                    is TransactionAuthorizerState.FastContactlessDeclined -> onFastContactlessDeclinedPayload(
                        state
                    )
                    is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed -> onFastContactlessDisplayApprovedMessageFailed(
                        state
                    )
                    is TransactionAuthorizerState.OfflineTxCompleted -> onOfflineTxCompleted(state)
                    is TransactionAuthorizerState.OfflineTxCompleteFailed -> onOfflineTxCompleteFailed(
                        state
                    )
                    is TransactionAuthorizerState.OfflineParseOnlineAuthEventDone -> onParseOnlineAuthEventResult(
                        state
                    )
                }
            }
        }

        private val userConfigObserver = object : StateObserver<UserConfig?> {
            override fun onNext(state: UserConfig?) {
                // Only caches the latest value. It is read later by the offline store calls, the
                // fast-contactless decision in sendRequest, and the signature flow.
                this@ReaderStateObserver.userConfig = state
            }
        }

        /**
         * Sets the connection type only when the reader is a MultiTransportReader whose active
         * transport is non-null. Otherwise the request goes out without one. The same builder
         * object that was passed in is returned.
         */
        private fun addReaderConnectionType(transactionRequest: TransactionRequest): TransactionRequest {
            val transportType =
                (reader as? MultiTransportReader)?.activeTransportType?.value?.text

            if (transportType != null) {
                transactionRequest.readerConnectionType(transportType)
            }
            return transactionRequest
        }

        /**
         * Used as the failure path for permissive signature replies; it sends
         * FastContactlessFailed instead of the generic Failed command.
         */
        fun fastContactlessFailedCommand(id: UUID, reason: TransactionFailureReason) {
            reader.command(
                TransactionAuthorizerReaderCommand.FastContactlessFailed(
                    id = id,
                    reason = reason
                )
            )
        }

        /**
         * Stores the approved offline payment together with the current userConfig and the last
         * known location. Only then does it send Approved with the stored response.
         */
        private fun offlineApproved(
            readerInfo: CardReaderInfo,
            transaction: TransactionInfo,
            txConfig: TransactionConfig,
            readerEvent: List<ByteArray>,
            data: OfflineReceiptData
        ) {
            // The catch takes any Exception, not only IOException. A payment that could not be
            // stored therefore never reaches the reader as Approved; the reader receives Failed
            // with OfflineReaderResponseInvalid instead.
            try {
                val response = offlinePaymentManager.storeOfflinePayment(
                    userConfig = userConfig,
                    readerInfo = readerInfo,
                    transactionInfo = transaction,
                    txConfig = txConfig,
                    platform = platform,
                    readerEvent = readerEvent,
                    data = data,
                    location = locationInfo.lastKnown
                )
                reader.command(TransactionReaderCommands.Approved(transaction.id, response))
            } catch (e: Exception) {
                logger.e("Store offline Tx Failed", e)
                reader.command(
                    TransactionAuthorizerReaderCommand.Failed(
                        transaction.id,
                        OfflineTransactionFailureReason.OfflineReaderResponseInvalid(translations)
                    )
                )
            }
        }

        /**
         * Runs a batch one command at a time: the number of results gathered so far is the index
         * of the next command. For example, with 3 commands and 1 result, commands[1] is built and
         * sent. Once there are 3 results, the batch is finished.
         */
        private fun onBatch(readerState: TransactionAuthorizerState.Batch) {
            val commandIndex = readerState.results.size

            // If results ever outnumber commands, this check is also false and the batch is
            // finished.
            if (commandIndex < readerState.commands.size) {
                reader.command(
                    TransactionAuthorizerReaderCommand.RunCommand(
                        readerState.transaction.id,
                        readerState.commands[commandIndex].builder()
                    )
                )
                return
            }

            val approvedPayload = readerState.approvedPayload
            val declinedPayload = readerState.declinedPayload

            // Approval is checked before decline, so if both payloads were set, the approval is
            // the one put on hold.
            if (approvedPayload != null) {
                reader.command(
                    TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold(
                        readerState.transaction.id,
                        approvedPayload
                    )
                )
                return
            }

            if (declinedPayload != null) {
                reader.command(
                    TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold(
                        readerState.transaction,
                        declinedPayload
                    )
                )
                return
            }

            reader.command(
                TransactionAuthorizerReaderCommand.BatchDone(
                    id = readerState.transaction.id
                )
            )
        }

        /**
         * A required signature diverts to onSignatureRequired. Otherwise the approved payload goes
         * straight to the reader as Approved.
         */
        private fun onFastContactlessApproved(
            readerState: TransactionAuthorizerState.FastContactlessApproved
        ) {
            if (readerState.approvedPayload.signatureRequired) {
                onSignatureRequired(readerState)
                return
            }

            reader.command(
                TransactionReaderCommands.Approved(
                    readerState.transaction.id,
                    readerState.approvedPayload
                )
            )
        }

        /**
         * Every fast-contactless command failure is reported through FastContactlessAbort as
         * ReaderDisconnected, because the state carries no cause that is read here.
         */
        private fun onFastContactlessCommandFailed(
            readerState: TransactionAuthorizerState.FastContactlessCommandFailed
        ) {
            reader.command(
                TransactionAuthorizerReaderCommand.FastContactlessAbort(
                    id = readerState.transaction.id,
                    failureReason = TransactionFailureReason.ReaderDisconnected(
                        translations
                    )
                )
            )
        }

        /**
         * Title and description are translated with the device locale before being placed into the
         * failure reason.
         */
        private fun onFastContactlessDeclinedPayload(state: TransactionAuthorizerState.FastContactlessDeclined) {
            val transaction = state.transaction
            val result = state.declinedPayload

            val title = translations.translate(
                Translations.LocaleSource.Device,
                result.title
            )

            val description = translations.translate(
                Translations.LocaleSource.Device,
                result.description
            )

            // A transaction already canceled on this side gets CanceledByBackend; otherwise it
            // gets BackendError. Both carry the backend result code and transaction id.
            val reason = if (transaction.isCanceled) {
                TransactionFailureReason.CanceledByBackend(
                    title,
                    description,
                    result.result,
                    result.transactionId
                )
            } else {
                TransactionFailureReason.BackendError(
                    title,
                    description,
                    result.result,
                    result.transactionId
                )
            }
            // TRANSACTION_TIMEOUT restarts the same transaction only when restartOnTimeout is set.
            // DECLINED_SCA and CONTACTLESS_TOO_MANY_CONSECUTIVE_TX restart it with entry status
            // ScaChallenge whatever the flag says. Everything else fails it, including a timeout
            // when the flag is off.
            if (result.result == "TRANSACTION_TIMEOUT" && transaction.restartOnTimeout) {
                reader.command(
                    TransactionAuthorizerReaderCommand.FastContactlessRestart(
                        transaction,
                        reason
                    )
                )
            } else if (result.result == "DECLINED_SCA" || result.result == "CONTACTLESS_TOO_MANY_CONSECUTIVE_TX") {
                reader.command(
                    TransactionAuthorizerReaderCommand.FastContactlessRestart(
                        transaction.mutate(CardEntryStatus.ScaChallenge), reason
                    )
                )
            } else {
                reader.command(
                    TransactionAuthorizerReaderCommand.FastContactlessFailed(
                        transaction.id,
                        reason
                    )
                )
            }
        }

        /**
         * When the approval message could not be shown on the reader, the approval is still
         * completed detached from the reader. An analytics event records that this happened.
         */
        private fun onFastContactlessDisplayApprovedMessageFailed(
            readerState: TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed
        ) {
            reader.command(
                TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader(
                    readerState.transaction.id,
                    readerState.approvedPayload
                )
            )

            reporter.report(
                TransactionAnalyticsReporter.Event.FcCompletedDetachedFromReader(
                    readerState.transaction
                )
            )
        }

        /**
         * Any failed offline completion is reported as OfflineCanceledByReader.
         */
        private fun onOfflineTxCompleteFailed(
            state: TransactionAuthorizerState.OfflineTxCompleteFailed
        ) {
            reader.command(
                TransactionAuthorizerReaderCommand.Failed(
                    state.transaction.id,
                    OfflineTransactionFailureReason.OfflineCanceledByReader(
                        translations
                    )
                )
            )
        }

        /**
         * After the offline reader transaction completes, the reader is asked to parse the online
         * auth event, using the same transaction and config.
         */
        private fun onOfflineTxCompleted(state: TransactionAuthorizerState.OfflineTxCompleted) {
            reader.command(
                TransactionAuthorizerReaderCommand.OfflineParseOnlineAuthEvent(
                    transaction = state.transaction,
                    transactionConfig = state.transactionConfig,
                    onlineAuthEvent = state.onlineAuthEvent
                )
            )
        }

        /**
         * Handles declines decided by the SDK rather than by the card. It stores the declined
         * payment with the merchant decline reason, the config's descriptors and the last known
         * location, then tells the reader Failed.
         */
        private fun onOfflineTxDeclinedBySDK(
            transactionInfo: TransactionInfo,
            readerInfo: CardReaderInfo,
            txConfig: TransactionConfig,
            readerEvent: List<ByteArray>,
            failureReason: TransactionFailureReason,
            declinedReason: MerchantDeclineReason
        ) {

            // Storing happens before the Failed command is sent.
            offlinePaymentManager.storeDeclinedOfflinePayment(
                userConfig = userConfig,
                readerInfo = readerInfo,
                transactionInfo = transactionInfo,
                readerEvent = readerEvent,
                descriptors = txConfig.descriptors,
                declinedReason = declinedReason,
                platform = platform,
                location = locationInfo.lastKnown
            )

            reader.command(
                TransactionAuthorizerReaderCommand.Failed(transactionInfo.id, failureReason)
            )
        }

        /**
         * Verifies the parsed online auth event against this reader model's offline config. Each
         * check failure maps to a matching failure reason and merchant decline reason; for
         * example, TvrCheckFailed maps to OfflineTvrCheckFailed and TVR. Only Ok leads to a stored
         * approval.
         */
        private fun onParseOnlineAuthEventResult(state: TransactionAuthorizerState.OfflineParseOnlineAuthEventDone) {
            val readerInfo = state.info
            val transaction = state.transaction
            val txConfig = state.transactionConfig

            // offlineConfigs may contain nulls, which the safe call skips. If no entry matches the
            // reader model, config is null and is passed to verifyOnlineAuthEvent as is.
            val config = transaction.paymentConfiguration.offlineConfigs
                .firstOrNull { it?.readerModel == readerInfo.model }

            // A null parse result is treated as InvalidEvent without calling
            // verifyOnlineAuthEvent.
            when (state.result?.verifyOnlineAuthEvent(config) ?: VerifyOnlineAuthEventResult.InvalidEvent) {
                VerifyOnlineAuthEventResult.InvalidEvent -> {
                    onOfflineTxDeclinedBySDK(
                        transactionInfo = transaction,
                        readerInfo = readerInfo,
                        txConfig = txConfig,
                        readerEvent = state.onlineAuthEvent,
                        failureReason = OfflineTransactionFailureReason.OfflineReaderResponseInvalid(
                            translations
                        ),
                        declinedReason = MerchantDeclineReason.UNKNOWN
                    )
                }
                VerifyOnlineAuthEventResult.CemNotSupport -> {
                    onOfflineTxDeclinedBySDK(
                        transactionInfo = transaction,
                        readerInfo = readerInfo,
                        txConfig = txConfig,
                        readerEvent = state.onlineAuthEvent,
                        failureReason = OfflineTransactionFailureReason.OfflineCemCheckFailed(
                            translations
                        ),
                        declinedReason = MerchantDeclineReason.ENTRY_MODE
                    )
                }
                VerifyOnlineAuthEventResult.AidNotSupport -> {
                    onOfflineTxDeclinedBySDK(
                        transactionInfo = transaction,
                        readerInfo = readerInfo,
                        txConfig = txConfig,
                        readerEvent = state.onlineAuthEvent,
                        failureReason = OfflineTransactionFailureReason.OfflineAidCheckFailed(
                            translations
                        ),
                        declinedReason = MerchantDeclineReason.AID
                    )
                }
                VerifyOnlineAuthEventResult.TvrCheckFailed -> {
                    onOfflineTxDeclinedBySDK(
                        transactionInfo = transaction,
                        readerInfo = readerInfo,
                        txConfig = txConfig,
                        readerEvent = state.onlineAuthEvent,
                        failureReason = OfflineTransactionFailureReason.OfflineTvrCheckFailed(
                            translations
                        ),
                        declinedReason = MerchantDeclineReason.TVR
                    )
                }
                VerifyOnlineAuthEventResult.TsiCheckFailed -> {
                    onOfflineTxDeclinedBySDK(
                        transactionInfo = transaction,
                        readerInfo = readerInfo,
                        txConfig = txConfig,
                        readerEvent = state.onlineAuthEvent,
                        failureReason = OfflineTransactionFailureReason.OfflineTsiCheckFailed(
                            translations
                        ),
                        declinedReason = MerchantDeclineReason.TSI
                    )
                }
                VerifyOnlineAuthEventResult.ApplicationExpired -> {
                    onOfflineTxDeclinedBySDK(
                        transactionInfo = transaction,
                        readerInfo = readerInfo,
                        txConfig = txConfig,
                        readerEvent = state.onlineAuthEvent,
                        failureReason = OfflineTransactionFailureReason.OfflineAedCheckFailed(
                            translations
                        ),
                        declinedReason = MerchantDeclineReason.APPLICATION_EXPIRED
                    )
                }
                VerifyOnlineAuthEventResult.Ok -> {
                    // state.result is non-null here, because a null result was already mapped to
                    // InvalidEvent above.
                    offlineApproved(
                        readerInfo,
                        transaction,
                        txConfig,
                        state.onlineAuthEvent,
                        state.result!!
                    )
                }
            }
        }

        /**
         * Offline mode is taken from the transaction before any connectivity check, so an offline
         * transaction proceeds without the network. A null reader response becomes an empty list
         * on both paths.
         */
        private fun onRequired(readerState: TransactionAuthorizerState.Required) {
            if (readerState.transaction.processingMode == ProcessingMode.OFFLINE) {
                switchToOfflinePayment(
                    readerState.info,
                    readerState.response.orEmpty(),
                    readerState.transaction,
                    readerState.transactionConfig
                )
                return
            }

            // Only a known Disconnected connection fails at once with NetworkError. Any other
            // connection state still sends the request.
            if (networkModule.connection is Connection.Disconnected) {
                reader.command(
                    TransactionAuthorizerReaderCommand.Failed(
                        readerState.transaction.id,
                        TransactionFailureReason.NetworkError(
                            translations
                        )
                    )
                )
                return
            }
            sendRequest(
                readerState.info,
                readerState.response.orEmpty(),
                readerState.transaction,
                readerState.transactionConfig
            )
        }

        /**
         * Guards run in order. With no user config, the transaction fails with AuthRequired. With
         * a detached reader, it fails with ReaderDisconnected; both failures go through
         * FastContactlessFailed. A permissive signature is then reported to the backend as
         * skipped. Otherwise the reader is asked to collect a signature.
         */
        private fun onSignatureRequired(readerState: TransactionAuthorizerState.FastContactlessApproved) {
            if (userConfig == null) {
                fastContactlessFailedCommand(
                    readerState.transaction.id,
                    TransactionFailureReason.AuthRequired(translations)
                )
                return
            }

            if (readerState.isDetachedFromReader) {
                fastContactlessFailedCommand(
                    readerState.transaction.id,
                    TransactionFailureReason.ReaderDisconnected(translations)
                )
                return
            }

            if (readerState.approvedPayload.signaturePermissive) {
                sendPermissiveSignatureRequest(
                    readerState.info,
                    readerState.transaction,
                    readerState.transactionConfig,
                    readerState.approvedPayload
                )
                return
            }

            // The prompt uses the account locale, unlike the decline texts, which use the device
            // locale. The merchant name falls back to an empty string when the user info or public
            // name is missing.
            reader.command(
                TransactionReaderCommands.RequireSignature(
                    readerState.transaction.id,
                    translations.translate(
                        Translations.LocaleSource.Account,
                        R.string.reader_display_signature
                    ),
                    MerchantInfo(userConfig?.userInfo?.publicName ?: ""),
                    readerState.approvedPayload,
                    ReaderPrompt.PleaseSign
                )
            )
        }

        /**
         * Sends a skipped-signature request with protocol state READY_TO_ISSUE_COMMAND to the
         * reader model's signature URL. PermissiveSignatureResponseCallback handles the reply:
         * success sends Approved with the card payment UUID from the reply, and failure goes
         * through fastContactlessFailedCommand.
         */
        private fun sendPermissiveSignatureRequest(
            readerInfo: CardReaderInfo,
            transactionInfo: TransactionInfo,
            transactionConfig: TransactionConfig,
            approvedPayload: TransactionApprovedPayload
        ) {
            // The request identifies the transaction by its reference and its local id, and
            // identifies the reader by an identifier derived from the reader's model and
            // capabilities.
            val signatureRequest = SignatureRequest.create(
                appInfo,
                platform.info,
                locationInfo.lastKnown
            ).reference(transactionInfo.reference)
                .localId(transactionInfo.id)
                .skipSignature()
                .identifier(readerInfo.model.identifier(readerInfo.capabilities))
                .protocolState("READY_TO_ISSUE_COMMAND")
                .build()

            logger.d("App -> Backend $signatureRequest")

            transactionConfig.networkClient.request(
                path = readerInfo.model.signatureUrl,
                json = signatureRequest,
                callback = PermissiveSignatureResponseCallback(
                    id = transactionInfo.id,
                    logger = logger,
                    reader = reader,
                    responseParser = responseParser,
                    translations = translations,
                    basePayload = approvedPayload,
                    failedCommand = this::fastContactlessFailedCommand
                )
            )
        }

        /**
         * Builds the authorization request with protocol state RESPONSE_FROM_READER, carrying the
         * reader's responses, the config's context and descriptors, and the payment properties.
         * Optional fields are added afterwards on the same builder.
         */
        private fun sendRequest(
            readerInfo: CardReaderInfo,
            response: List<ByteArray>,
            transactionInfo: TransactionInfo,
            config: TransactionConfig
        ) {
            // The time zone offset comes from a fresh calendarFactory() call for every request.
            val transactionRequest: TransactionRequest = addReaderConnectionType(
                TransactionRequest.create(
                    appInfo,
                    platform.info,
                    locationInfo.lastKnown
                )
                    .amount(transactionInfo.amount)
                    .reference(transactionInfo.reference)
                    .currency(transactionInfo.currency)
                    .identifier(readerInfo.model.identifier(readerInfo.capabilities))
                    .localId(transactionInfo.id)
                    .context(config.context)
                    .responses(response)
                    .descriptors(config.descriptors)
                    .protocolState("RESPONSE_FROM_READER")
                    .paymentProperties(transactionInfo.readerPaymentProperties)
                    .timeZoneOffset(calendarFactory().getOffsetInSeconds())
            )

            // Instalments are added only when an installment option was chosen.
            transactionInfo.installmentOption?.let {
                transactionRequest.installments(it.installments, it.cardType)
            }

            (transactionInfo.gratuity as? GratuityInfo.Value)?.let {
                // Gratuity is added only for GratuityInfo.Value; other gratuity kinds send no
                // gratuity amount.
                transactionRequest.gratuityAmount(it.amount)
            }

            // Fast contactless is decided once per request from the payment method and the cached
            // userConfig. The same flag goes to ResponseCallback, where it switches transport
            // failures to the recovery path.
            val fastContactlessFlow =
                fastContactlessManager.shouldSupportFastContactlessFlow(config.method, userConfig)

            // The reader is told about the fast-contactless request before the network call is
            // made. The request also advertises ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED,
            // the combined protocol state that ResponseCallback handles.
            if (fastContactlessFlow) {
                reader.command(
                    TransactionAuthorizerReaderCommand.FastContactlessRequest(transactionInfo.id)
                )
                transactionRequest.protocolFeatures(listOf("ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED"))
            }

            // build runs only after every optional field, including protocolFeatures, has been
            // set.
            val request = transactionRequest.build()

            logger.d("App -> Backend $request")
            config.networkClient.request(
                path = config.method.paymentUrl(readerInfo.model),
                json = request,
                callback = ResponseCallback(
                    logger,
                    reader,
                    transactionInfo,
                    config,
                    translations,
                    responseParser,
                    readerInfo,
                    reporter,
                    fastContactlessFlow,
                    networkTimeoutBetaFlagManager
                )
            )
        }

        /**
         * Runs two checks before asking the reader to finish offline authorization. First, the
         * card entry mode for this method and reader model must be supported offline. Second, the
         * reader must have returned data.
         */
        private fun switchToOfflinePayment(
            readerInfo: CardReaderInfo,
            response: List<ByteArray>,
            transactionInfo: TransactionInfo,
            config: TransactionConfig
        ) {
            // An unsupported entry mode is stored as an SDK decline with ENTRY_MODE and
            // OfflineCemCheckFailed.
            val cardEntryMode = config.method.cardEntryMode(readerInfo.model)
            if (!offlinePaymentManager.isEntryModeSupported(
                    transactionInfo.paymentConfiguration,
                    readerInfo.model, cardEntryMode
                )
            ) {

                onOfflineTxDeclinedBySDK(
                    transactionInfo = transactionInfo,
                    readerInfo = readerInfo,
                    txConfig = config,
                    readerEvent = response,
                    failureReason = OfflineTransactionFailureReason.OfflineCemCheckFailed(translations),
                    declinedReason = MerchantDeclineReason.ENTRY_MODE
                )
                return
            }

            // An empty reader response fails with OfflineReaderResponseInvalid, and unlike the
            // entry-mode case, nothing is stored.
            if (response.isEmpty()) {
                reader.command(
                    TransactionAuthorizerReaderCommand.Failed(
                        transactionInfo.id,
                        OfflineTransactionFailureReason.OfflineReaderResponseInvalid(
                            translations
                        )
                    )
                )
                return
            }

            reader.command(
                TransactionAuthorizerReaderCommand.FinishOfflineAuth(
                    transactionInfo,
                    config,
                    response
                )
            )
        }

        /**
         * Both observers are delivered on the same events loop; unregister removes the same two
         * objects.
         */
        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
            userConfigState.addObserver(userConfigObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
            userConfigState.removeObserver(userConfigObserver)
        }

        /**
         * Handles the reply to one authorization request. Replies go through
         * handleCallbackResponse. Transport failures either fail the transaction or, when
         * fastContactlessEnabled is set, start recoverTx, whose reply goes back through the same
         * handler with abort requested.
         */
        internal class ResponseCallback(
            private val logger: Log,
            private val reader: Reader,
            private val transaction: TransactionInfo,
            private val config: TransactionConfig,
            private val translations: Translations,
            private val responseParser: ResponseParser,
            private val readerInfo: CardReaderInfo,
            private val reporter: TransactionAnalyticsReporter,
            private val fastContactlessEnabled: Boolean = false,
            private val networkTimeoutBetaFlagManager: NetworkTimeoutBetaFlagManager
        ) : NetworkClient.Callback {

            /**
             * If the transaction has been canceled meanwhile, the given failure reason is replaced
             * by CanceledByReader. The 401 path and the COMMUNICATION_FINISHED path do not use
             * this helper.
             */
            private fun failureReason(failureReason: TransactionFailureReason) =
                if (transaction.isCanceled) {
                    TransactionFailureReason.CanceledByReader(translations)
                } else {
                    failureReason
                }

            /**
             * sendAbort is true only on recovery paths; the plain failure in onFailure passes
             * false.
             */
            private fun handleCallbackFailure(sendAbort: Boolean = false) {
                reader.command(
                    TransactionAuthorizerReaderCommand.Failed(
                        transaction.id,
                        failureReason(
                            TransactionFailureReason.NetworkError(translations)
                        ),
                        sendAbort
                    )
                )
            }

            /**
             * Checks run in order: HTTP success, a non-empty body, a parsed status of 200, and a
             * present payload. The first failing check sends Failed and returns. After that, the
             * payload's protocol state selects the command.
             */
            private fun handleCallbackResponse(
                response: NetworkClient.Response,
                fastContactlessEnabled: Boolean = false
            ) {
                try {
                    if (!response.isSuccessful()) {
                        logger.d("App <- Backend http code: ${response.getCode()}")

                        // 401 becomes AuthRequired even for a canceled transaction, because
                        // failureReason is not applied here.
                        if (response.getCode() == 401) {
                            reader.command(
                                TransactionAuthorizerReaderCommand.Failed(
                                    transaction.id,
                                    TransactionFailureReason.AuthRequired(translations)
                                )
                            )
                            return
                        }

                        reader.command(
                            TransactionAuthorizerReaderCommand.Failed(
                                transaction.id,
                                failureReason(
                                    TransactionFailureReason.BackendError(translations, null)
                                )
                            )
                        )
                        return
                    }

                    val body = response.body()

                    logger.d("App <- Backend $body")

                    if (body.isNullOrEmpty()) {
                        reader.command(
                            TransactionAuthorizerReaderCommand.Failed(
                                transaction.id,
                                failureReason(TransactionFailureReason.EmptyResponse(translations))
                            )
                        )
                        return
                    }

                    val parsedResponse = responseParser.parse(body)

                    // A body status from 500 to 599 also calls invalidateUrl after Failed is sent;
                    // for example, 502 invalidates and 404 does not.
                    if (parsedResponse.status != 200) {
                        reader.command(
                            TransactionAuthorizerReaderCommand.Failed(
                                transaction.id,
                                failureReason(
                                    TransactionFailureReason.BackendError(
                                        translations,
                                        null
                                    )
                                )
                            )
                        )

                        if (parsedResponse.status in 500..599) {
                            response.invalidateUrl()
                        }

                        return
                    }

                    if (!parsedResponse.hasPayload) {
                        reader.command(
                            TransactionAuthorizerReaderCommand.Failed(
                                transaction.id,
                                failureReason(
                                    TransactionFailureReason.EmptyPayload(translations)
                                )
                            )
                        )
                        return
                    }

                    val transactionPayload: TransactionPayload =
                        parsedResponse.toTransactionPayload()
                    logger.d("Processing new protocol state: ${transactionPayload.state}")

                    // Protocol state decides the next step: a final decline, commands for the
                    // reader, or commands together with the final result.
                    when (transactionPayload.state) {
                        "COMMUNICATION_FINISHED" -> {
                            // Approvals are expected only in the combined state, so an approval
                            // here throws AssertionError. The IOException catch below does not
                            // intercept it.
                            if (transactionPayload.result == "TRANSACTION_APPROVED") {
                                throw AssertionError("State TRANSACTION_APPROVED is not supported by this state manager")
                            }

                            val result = parsedResponse.toTransactionDeclinedPayload()

                            val title = translations.translate(
                                Translations.LocaleSource.Device,
                                result.title
                            )

                            val description = translations.translate(
                                Translations.LocaleSource.Device,
                                result.description
                            )

                            // The decline reason is chosen by cancellation, like in
                            // onFastContactlessDeclinedPayload. It carries the translated title
                            // and description, the payload's result code and the transaction id.
                            reader.command(
                                TransactionAuthorizerReaderCommand.Failed(
                                    transaction.id,
                                    if (transaction.isCanceled) {
                                        TransactionFailureReason.CanceledByBackend(
                                            title,
                                            description,
                                            transactionPayload.result,
                                            result.transactionId
                                        )
                                    } else {
                                        TransactionFailureReason.BackendError(
                                            title,
                                            description,
                                            transactionPayload.result,
                                            result.transactionId
                                        )
                                    }
                                )
                            )
                        }

                        "ISSUE_READER_COMMAND" -> {
                            val result = parsedResponse.toTransactionCommandsPayload()
                            // The config is updated with the response context before it is put in
                            // the Batch.
                            val mutatedConfig = config.mutate(result.context)

                            // In the online-PIN context "op", more than one command throws
                            // AssertionError.
                            if (result.context == "op" && result.commands.size > 1) {
                                throw AssertionError("Online pin context should have only one command")
                            }

                            reader.command(
                                TransactionAuthorizerReaderCommand.Batch(
                                    transaction.id,
                                    result.commands,
                                    mutatedConfig
                                )
                            )
                        }

                        "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED" -> {
                            // Both approved and declined replies send the commands first. The
                            // final payload rides in the Batch and is put on hold by onBatch once
                            // every command has a result. Here the config is passed unchanged.
                            val result = parsedResponse.toTransactionCommandAndFinishedPayload()

                            if (transactionPayload.result == "TRANSACTION_APPROVED") {
                                reader.command(
                                    TransactionAuthorizerReaderCommand.Batch(
                                        transaction.id,
                                        result.commands,
                                        config,
                                        parsedResponse.toTransactionApprovedPayload()
                                    )
                                )
                            } else {
                                reader.command(
                                    TransactionAuthorizerReaderCommand.Batch(
                                        transaction.id,
                                        result.commands,
                                        config,
                                        declinedPayload = parsedResponse.toTransactionDeclinedPayload()
                                    )
                                )
                            }
                        }
                        else -> {
                            // Any other protocol state fails as UnsupportedConversation.
                            reader.command(
                                TransactionAuthorizerReaderCommand.Failed(
                                    transaction.id,
                                    failureReason(
                                        TransactionFailureReason.UnsupportedConversation(
                                            translations
                                        )
                                    )
                                )
                            )
                        }
                    }
                } catch (e: IOException) {
                    // The abort flag is fastContactlessEnabled, so processing errors request an
                    // abort only in fast-contactless mode or on recovery replies.
                    logger.e("Response processing failed", e)
                    reader.command(
                        TransactionAuthorizerReaderCommand.Failed(
                            transaction.id,
                            failureReason(TransactionFailureReason.NetworkError(translations)),
                            fastContactlessEnabled
                        )
                    )
                }
            }

            /**
             * Looks up the outcome of a fast-contactless transaction whose request failed in
             * transport, using the local client session id.
             */
            private fun recoverTx() {
                // Without a session id there is nothing to look up, so the transaction fails at
                // once with abort.
                val clientSessionId = config.networkClient.getLocalClientSessionId()
                if (clientSessionId == null) {
                    logger.e("client-session-id not found")
                    handleCallbackFailure(true)
                    return
                }
                
                // Sent as the second argument of request, along with the cardpayment/approved
                // path: the session id, plus the protocol feature that allows a combined
                // commands-and-finished reply.
                val path = mapOf(
                    Pair("sessionId", clientSessionId),
                    Pair("emvProtocolFeature", "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED")
                )

                // With the beta flag set, both timeout arguments are 15 seconds (15000 ms each);
                // otherwise the client's own defaults apply.
                if (networkTimeoutBetaFlagManager.shouldSetNewTimeout()) {
                    logger.d("Set new timeout for recover request")
                    config.networkClient.request(
                        "cardpayment/approved",
                        path,
                        recoverCallback(clientSessionId),
                        TimeUnit.SECONDS.toMillis(15),
                        TimeUnit.SECONDS.toMillis(15)
                    )
                } else {
                    config.networkClient.request(
                        "cardpayment/approved",
                        path,
                        recoverCallback(clientSessionId)
                    )
                }
            }

            /**
             * Every recovery outcome is reported to analytics first. Only HTTP 200 is processed,
             * through the normal handler with abort requested; any other code or a transport
             * failure fails the transaction with abort.
             */
            private fun recoverCallback(clientSessionId: String) =
                object : NetworkClient.Callback {
                    override fun onFailure(e: IOException?) {
                        logger.e("cardpayment/approved request failed", e)
                        trackRecoverTxRequestStatus(clientSessionId)
                        handleCallbackFailure(true)
                    }

                    override fun onResponse(response: NetworkClient.Response) {
                        logger.d("App <- Backend http code: ${response.getCode()}")
                        trackRecoverTxRequestStatus(clientSessionId, response)
                        if (response.getCode() == 200) {
                            handleCallbackResponse(response, true)
                        } else {
                            handleCallbackFailure(true)
                        }
                    }
                }

            /**
             * recoveryStatus is true whenever a response arrived, whatever its code.
             * transactionStatus is the parsed result, or null when there was no response, no body,
             * or reading or parsing threw IOException. For example, an onFailure call reports
             * false and null.
             */
            @Throws(IOException::class)
            private fun trackRecoverTxRequestStatus(
                clientSessionId: String,
                response: NetworkClient.Response? = null
            ) {
                val responseReceived = response != null
                // Errors from reading or parsing are swallowed here so that analytics reporting
                // does not stop the recovery outcome from being handled.
                val payload = try {
                    val body = response?.body()
                    if (body != null) responseParser.parse(body) else null
                } catch (e: IOException) {
                    null
                }
                val result = payload?.toTransactionPayload()?.result
                reporter.report(
                    TransactionAnalyticsReporter.Event.RecoverTransactionResult(
                        clientSessionId = clientSessionId,
                        recoveryStatus = responseReceived,
                        transactionStatus = result
                    )
                )
            }

            /**
             * Only the fast-contactless flow attempts recovery; otherwise the transaction fails
             * without abort.
             */
            override fun onFailure(e: IOException?) {
                logger.e("Authorization request failed", e)

                if (fastContactlessEnabled) {
                    recoverTx()
                } else {
                    handleCallbackFailure(false)
                }
            }

            /**
             * The constructor's fastContactlessEnabled is passed on as the abort flag for
             * IOExceptions raised during processing.
             */
            override fun onResponse(response: NetworkClient.Response) {
                handleCallbackResponse(response, fastContactlessEnabled)
            }
        }
    }
}
