/*
 * Watches each registered card reader's state and drives its gratuity (tip) step by sending
 * commands back to that reader. The manager keeps one ReaderStateObserver per tag and subscribes
 * it to the reader's state stream on the events loop. A started transaction goes through an
 * offline prerequisite check and then one of four routes: passing the transaction through
 * unchanged, clearing its gratuity, asking for an in-app tip, or asking for an on-reader tip
 * through a configured reader command. A provided gratuity is validated and becomes a set-value,
 * error or failure command. An error state schedules a new request three seconds later, which
 * completion cancels.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.NumericSequence
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.tipping.core.GratuityCurrencyExponent
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle

import java.util.concurrent.TimeUnit

/**
 * Holds one ReaderStateObserver per tag and hands each the shared validators, translations and
 * events loop; register must come before a reader's states are handled, and forget stops that
 * handling.
 */
internal class GratuityManagerImpl(
    private val gratuityValidator: CardGratuityValidator,
    private val offlineTransactionValidator: OfflineTransactionValidator,
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : GratuityManager {

    /**
     * Keyed by tag and guarded by synchronized(this) on this manager; an entry exists exactly
     * while its observer is meant to be attached.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // The entry is removed under the lock but unregistered after the lock is released; an
        // unknown tag yields null, so forget does nothing.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // The duplicate check and the insert share one lock, so two concurrent calls with the same
        // tag cannot both add an observer; the second one throws AssertionError.
        val readerStateObserver = synchronized(this) {
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(
                tag = tag,
                reader = reader,
                gratuityValidator = gratuityValidator,
                offlineTransactionValidator = offlineTransactionValidator,
                eventsLoop = eventsLoop,
                translations = translations
            ).also { observers[tag] = it }
        }
        // Subscribing happens outside the lock, so the reader's state machinery is never called
        // while this manager's monitor is held.
        readerStateObserver.register()
    }

    /**
     * Turns the reader states it handles into commands on the same reader; it keeps no mutable
     * state of its own apart from the task it schedules on the events loop.
     */
    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val gratuityValidator: CardGratuityValidator,
        private val offlineTransactionValidator: OfflineTransactionValidator,
        private val eventsLoop: EventsLoop,
        private val translations: Translations,
    ) {

        /**
         * Names the delayed retry task on the shared events loop; because it includes the tag,
         * cancelling one reader's retry leaves the retries of other readers alone.
         */
        private val messageTaskTag = "GRATUITY_MANAGER_$tag"

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // Any state not matched here is ignored, and the when has no else branch, so new
                // gratuity states have no effect until they are added.
                when (state) {
                    is TransactionReaderStates.TransactionStarted -> onTransactionStarted(state)
                    is GratuityManager.State.GratuityProvided -> onGratuityProvided(state)
                    is GratuityManager.State.ShowingError -> onShowingError(state)
                    is GratuityManager.State.CancelGratuityRequested -> onCancelGratuityRequested(state)
                    is TransactionReaderStates.Completed -> onTransactionCompleted()
                    is GratuityManager.State.TippingAmountErrorReceived -> onTippingAmountErrorReceived(state)
                }
            }
        }

        /**
         * The cancel is reported as a gratuity cancel by the reader only when a gratuity was
         * requested and the reader tips in-app; every other case counts as a cancel by the user.
         */
        private fun onCancelGratuityRequested(readerState: GratuityManager.State.CancelGratuityRequested) {
            reader.command(
                GratuityManager.Command.CancelGratuity(
                    transactionId = readerState.transaction.id,
                    reason = if (readerState.transaction.gratuity is GratuityInfo.Requested && readerState.info.capabilities.useInAppTipping) {
                        TransactionFailureReason.GratuityCanceledByReader(translations)
                    } else TransactionFailureReason.CanceledByUser(translations)
                )
            )
        }

        private fun onGratuityProvided(readerState: GratuityManager.State.GratuityProvided) {
            // Timeout and GeneralError fail the transaction at once, Canceled depends on the
            // request type, and any other status goes on to validation.
            if (readerState.status == GratuityManager.GratuityStatus.Timeout) {
                reader.command(
                    GratuityManager.Command.Failed(
                        readerState.transaction.id,
                        TransactionFailureReason.GratuityTimeout(translations)
                    )
                )
                return
            }
            if (readerState.status == GratuityManager.GratuityStatus.GeneralError) {
                reader.command(
                    GratuityManager.Command.Failed(
                        readerState.transaction.id,
                        TransactionFailureReason.GratuityError(translations)
                    )
                )
                return
            }
            if (readerState.status == GratuityManager.GratuityStatus.Canceled) {
                when (readerState.requestType) {
                    is GratuityRequestType.Extra -> {
                        // Cancelling an Extra request goes on with the same amount and a gratuity
                        // of 0, so the payment continues without a tip.
                        val transaction = readerState.transaction.mutate(
                            readerState.transaction.amount,
                            GratuityInfo.Value(0)
                        )
                        reader.command(GratuityManager.Command.SetGratuityValue(transaction))
                    }
                    is GratuityRequestType.Total -> {
                        // Cancelling a Total request fails the transaction rather than continuing
                        // with a zero tip.
                        reader.command(
                            GratuityManager.Command.Failed(
                                readerState.transaction.id,
                                TransactionFailureReason.GratuityCanceledByReader(translations)
                            )
                        )
                    }
                    is GratuityRequestType.Percent -> {
                        // Proceed with a zero gratuity
                        val transaction = readerState.transaction.mutate(
                            readerState.transaction.amount,
                            GratuityInfo.Value(0)
                        )
                        reader.command(GratuityManager.Command.SetGratuityValue(transaction))
                    }
                }
                return
            }
            // The validator checks the entered gratuity against the transaction for this reader
            // model, and toReaderCommand turns its result into set-value, error-message or
            // failure.
            val result = gratuityValidator.validateGratuity(
                readerState.transaction, readerState.gratuity, readerState.info.model
            )
            reader.command(result.toReaderCommand(readerState.requestType, translations))
        }

        private fun onShowingError(readerState: GratuityManager.State.ShowingError) {
            // Cancelling first leaves at most one pending retry per reader, even when errors
            // repeat; three seconds later the gratuity is requested again with the info,
            // configuration and transaction carried by the error state.
            eventsLoop.cancel(messageTaskTag)
            eventsLoop.schedule(messageTaskTag, 3, TimeUnit.SECONDS) {
                requestGratuity(
                    readerState.info,
                    readerState.configuration,
                    readerState.transaction
                )
            }
        }

        private fun onTippingAmountErrorReceived(state: GratuityManager.State.TippingAmountErrorReceived) {
            // Only TooLow and TooHigh produce a reader command; any other error kind is dropped.
            when (val error = state.error) {
                is TippingEventTagError.TooLow -> {
                    // The too-low message is built from the transaction amount and shown with the
                    // AmountTooLow prompt.
                    reader.command(
                        GratuityManager.Command.ShowAmountError(
                            transactionId = state.transaction.id,
                            title = translations.translate(
                                Translations.LocaleSource.Account,
                                R.string.gratuity_under_limit_title
                            ),
                            error = GratuityValueError.TooLow(
                                translations,
                                state.transaction.amount
                            ),
                            prompt = ReaderPrompt.AmountTooLow
                        )
                    )
                }
                is TippingEventTagError.TooHigh -> {
                    // The body text follows the tipping style (Total, Extra or Percent); any other
                    // style throws AssertionError on the events loop.
                    reader.command(
                        GratuityManager.Command.ShowAmountError(
                            transactionId = state.transaction.id,
                            title = translations.translate(
                                Translations.LocaleSource.Account,
                                R.string.gratuity_over_limit_title
                            ),
                            error = GratuityValueError.TooHigh(
                                translations,
                                when (state.style) {
                                    is TippingEventTagStyle.Total -> R.string.gratuity_total_over_limit_body
                                    is TippingEventTagStyle.Extra -> R.string.gratuity_extra_over_limit_body
                                    is TippingEventTagStyle.Percent -> R.string.gratuity_percent_over_limit_body
                                    else -> throw AssertionError("Gratuity request type expected")
                                },
                                state.transaction.amount
                            ),
                            prompt = ReaderPrompt.AmountTooHigh
                        )
                    )
                }
                else -> {}
            }
        }

        private fun onTransactionCompleted() {
            // Drops any pending retry so that a request scheduled by an earlier error does not run
            // after the transaction ends.
            eventsLoop.cancel(messageTaskTag)
        }

        private fun onTransactionStarted(readerState: TransactionReaderStates.TransactionStarted) {
            // Offline transactions must pass the prerequisite check before any gratuity handling;
            // on failure the transaction is cancelled with the validator's reason and nothing else
            // is sent.
            if (readerState.transaction.processingMode == ProcessingMode.OFFLINE) {
                val result = offlineTransactionValidator.checkPrerequisites(
                    readerState.transaction, readerState.info.model, readerState.configuration
                )
                if (result is OfflineTransactionValidator.Result.Failed) {
                    reader.command(
                        TransactionReaderCommands.Cancel(
                            id = readerState.transaction.id,
                            reason = result.reason,
                        )
                    )
                    return
                }
            }
            // With no gratuity requested, the transaction is passed through unchanged.
            if (readerState.transaction.gratuity !is GratuityInfo.Requested) {
                reader.command(GratuityManager.Command.SetGratuityValue(readerState.transaction))
                return
            }
            // Takes the first config whose reader model equals this reader's model; null entries
            // in the list do not match unless the reader's model is itself null.
            val gratuity: PaymentConfiguration.Gratuity? =
                readerState.transaction.paymentConfiguration.gratuityConfigs.find { model ->
                    model?.readerModel == readerState.info.model
                }

            // The in-app route needs three things: the capability flag, a matching config and
            // isEnabled. It sends settingStyle, while the on-reader route sends apiStyle.
            if (readerState.info.capabilities.useInAppTipping
                && gratuity != null && gratuity.isEnabled
            ) {
                reader.command(
                    GratuityManager.Command.RequestInAppGratuity(
                        transaction = readerState.transaction,
                        apiStyle = gratuity.settingStyle,
                        maxPercentage = gratuity.maxPercentage,
                        centsAllowed = gratuity.settingStyle.allowCents
                    )
                )
                return
            }
            // A reader without gratuity support gets the transaction unchanged, so its gratuity
            // stays in the Requested form.
            if (!readerState.info.capabilities.hasGratuitySupport) {
                reader.command(GratuityManager.Command.SetGratuityValue(readerState.transaction))
                return
            }
            // Only transactions that asked for a gratuity, on readers that support it and without
            // in-app tipping, reach the on-reader request.
            requestGratuity(
                readerInfo = readerState.info,
                configuration = readerState.configuration,
                transaction = readerState.transaction
            )
        }

        private fun requestGratuity(
            readerInfo: CardReaderInfo,
            configuration: ReaderConfiguration,
            transaction: TransactionInfo
        ) {
            // Repeats the model lookup because the delayed retry calls this method directly,
            // without going through onTransactionStarted.
            val gratuityConfiguration: PaymentConfiguration.Gratuity? =
                transaction.paymentConfiguration.gratuityConfigs.find { model -> model?.readerModel == readerInfo.model }
            val apiStyle: GratuityRequestType? = gratuityConfiguration?.apiStyle
            // With no matching config or no apiStyle, the gratuity is set to NotRequested and the
            // payment continues without a tip.
            if (gratuityConfiguration == null || apiStyle == null) {
                reader.command(
                    GratuityManager.Command.SetGratuityValue(
                        transaction.mutate(transaction.amount, GratuityInfo.NotRequested)
                    )
                )
                return
            }

            // DatecsV3 readers use only the INIT_GRATUITY_V3 command; every other model tries
            // CAPTURE_GRATUITY_V2 and falls back to CAPTURE_GRATUITY.
            val command: ParametrisedCommand.Builder? =
                when (readerInfo.model) {
                    ReaderModel.DatecsV3 -> {
                        buildInitGratuityV3Command(configuration, transaction, gratuityConfiguration)
                    }
                    else -> {
                        // The V2 builder returns null without reporting anything, which is what
                        // allows the fallback; the legacy builder sends Failed itself when its
                        // command is missing.
                        buildGratuityCommandV2(configuration, transaction, gratuityConfiguration)
                            ?: buildGratuityCommand(configuration, transaction)
                    }
                }
            // A null builder means no RequestGratuity is sent; where a builder gave up because its
            // command was missing, it has already commanded Failed.
            command?.let {
                reader.command(
                    GratuityManager.Command.RequestGratuity(
                        transaction = transaction,
                        apiStyle = apiStyle,
                        maxPercentage = gratuityConfiguration.maxPercentage,
                        centsAllowed = apiStyle.allowCents,
                        readerCommand = command
                    )
                )
            }
        }

        private fun buildGratuityCommand(
            configuration: ReaderConfiguration,
            transaction: TransactionInfo
        ): ParametrisedCommand.Builder? {
            // Only the first sub-command of the named entry is used, and it is cast to
            // ParametrisedCommand; a missing key gives null.
            val command = configuration.namedCommands["CAPTURE_GRATUITY"] as NamedCommand?

            if (command != null && command.commands.isNotEmpty()) {
                return (command.commands[0] as ParametrisedCommand).builder().apply {
                    // TIMEOUT is fixed at 180, and AMOUNT is the transaction amount encoded as a
                    // NumericSequence.
                    param("TIMEOUT", 180)
                    param("AMOUNT", NumericSequence.of(transaction.amount))
                }
            }

            // Reached when CAPTURE_GRATUITY is missing or has no sub-commands, so the transaction
            // fails instead of waiting for a tip.
            reader.command(
                GratuityManager.Command.Failed(
                    transactionId = transaction.id,
                    reason = TransactionFailureReason.NoCaptureGratuityCommand(translations)
                )
            )
            return null
        }

        private fun buildGratuityCommandV2(
            configuration: ReaderConfiguration,
            transaction: TransactionInfo,
            gratuityConfAtTransactionTime: PaymentConfiguration.Gratuity,
        ): ParametrisedCommand.Builder? {

            // A missing V2 command or apiStyle returns null without a failure, so the caller can
            // fall back to the legacy command.
            val command = configuration.namedCommands["CAPTURE_GRATUITY_V2"] as NamedCommand? ?: return null

            val apiStyle: GratuityRequestType = gratuityConfAtTransactionTime.apiStyle ?: return null

            if (command.commands.isNotEmpty()) {
                return (command.commands[0] as ParametrisedCommand).builder().apply {
                    param("TIMEOUT", 180)
                    param("AMOUNT", NumericSequence.of(transaction.amount))
                    // GRATUITY_TYPE carries the request type's hex code, and the currency exponent
                    // code depends on whether the style allows cents.
                    param("GRATUITY_TYPE", apiStyle.hexCode)
                    param(
                        "CURRENCY_EXPONENT",
                        if (apiStyle.allowCents) GratuityCurrencyExponent.CentsAllowed.hexCode
                        else GratuityCurrencyExponent.CentsNotAllowed.hexCode
                    )
                }
            }
            // A V2 entry with no sub-commands also returns null, which likewise leads to the
            // legacy fallback.
            return null
        }

        private fun buildInitGratuityV3Command(
            readerConfig: ReaderConfiguration,
            txInfo: TransactionInfo,
            gratuityConfAtTransactionTime: PaymentConfiguration.Gratuity,
        ): ParametrisedCommand.Builder? {
            val command = readerConfig.namedCommands["INIT_GRATUITY_V3"] as NamedCommand?

            if (command != null && command.commands.isNotEmpty()) {
                // This check runs only once the command exists; returning null here skips the
                // Failed report below.
                val apiStyle: GratuityRequestType = gratuityConfAtTransactionTime.apiStyle ?: return null

                return (command.commands[0] as ParametrisedCommand).builder().apply {
                    param("GRATUITY_TYPE", apiStyle.hexCode)
                    param("AMOUNT", NumericSequence.of(txInfo.amount))
                    param("TIMEOUT", 180)
                    // Unlike V2, the V3 command also carries the configured maximum percentage.
                    param("MAX_PERCENTAGE", gratuityConfAtTransactionTime.maxPercentage)
                    param(
                        "CURRENCY_EXPONENT",
                        if (apiStyle.allowCents) GratuityCurrencyExponent.CentsAllowed.hexCode
                        else GratuityCurrencyExponent.CentsNotAllowed.hexCode
                    )
                    // Only Percent requests carry suggestions: the style's own options, or, if
                    // those are empty, the options of the first Percent style among
                    // availableStyles; other types get null.
                    val suggestions = when (apiStyle) {
                        is GratuityRequestType.Percent -> apiStyle.options.takeUnless { suggestions ->
                            suggestions.isEmpty()
                        } ?: gratuityConfAtTransactionTime.availableStyles
                            .find { it is GratuityRequestType.Percent }?.let { recommendation ->
                                (recommendation as GratuityRequestType.Percent).options
                            }
                        else -> null
                    }
                    // Always sends OPTION_1 to OPTION_3, with each value raised to at least 1 and
                    // capped at 100; options [0, 15, 150] become 1, 15 and 100, and options [10]
                    // become 10, -1 and -1.
                    for (i in 1..3) {
                        val suggestion = suggestions?.getOrNull(i - 1)?.let { preferred ->
                            if (preferred < 1) 1 else preferred
                        }?.coerceAtMost(100) ?: -1 // -1 empty suggestion
                        param("OPTION_$i", suggestion)
                    }
                }
            }

            // Reached when INIT_GRATUITY_V3 is missing or has no sub-commands, so the transaction
            // fails.
            reader.command(
                GratuityManager.Command.Failed(
                    transactionId = txInfo.id,
                    reason = TransactionFailureReason.NoInitGratuityV3Command(translations)
                )
            )
            return null
        }

        /**
         * Valid and Skipped both commit the validator's new transaction, Error fails it, and
         * TooLow or TooHigh show a message keyed to the original transaction's id.
         */
        private fun CardGratuityValidator.Result.toReaderCommand(
            gratuityRequestType: GratuityRequestType,
            translations: Translations,
        ): GratuityManager.Command = when (this) {
            is CardGratuityValidator.Result.Valid -> GratuityManager.Command.SetGratuityValue(new)
            is CardGratuityValidator.Result.Skipped -> GratuityManager.Command.SetGratuityValue(new)
            is CardGratuityValidator.Result.TooLow -> {
                // For a too-low tip the message carries the rejected gratuity itself rather than a
                // total.
                GratuityManager.Command.ShowErrorMessage(
                    transactionId = old.id,
                    title = translations.translate(
                        Translations.LocaleSource.Account,
                        R.string.gratuity_under_limit_title
                    ),
                    error = GratuityValueError.TooLow(translations, gratuity),
                    prompt = ReaderPrompt.AmountTooLow
                )
            }
            is CardGratuityValidator.Result.TooHigh -> {
                // For a too-high tip the message shows the total: an amount of 1000 with a
                // gratuity of 250 shows 1250. The body text follows the request type, and any
                // other type throws.
                GratuityManager.Command.ShowErrorMessage(
                    transactionId = old.id,
                    title = translations.translate(
                        Translations.LocaleSource.Account,
                        R.string.gratuity_over_limit_title
                    ),
                    error = GratuityValueError.TooHigh(
                        translations,
                        when (gratuityRequestType) {
                            is GratuityRequestType.Total -> R.string.gratuity_total_over_limit_body
                            is GratuityRequestType.Extra -> R.string.gratuity_extra_over_limit_body
                            is GratuityRequestType.Percent -> R.string.gratuity_percent_over_limit_body
                            else -> throw AssertionError("Gratuity request type expected")
                        },
                        old.amount + gratuity
                    ),
                    prompt = ReaderPrompt.AmountTooHigh
                )
            }
            is CardGratuityValidator.Result.Error -> {
                GratuityManager.Command.Failed(
                    transactionId = old.id,
                    reason = TransactionFailureReason.GratuityError(translations)
                )
            }
        }

        fun register() {
            // Passing the events loop means state callbacks, and therefore every command sent
            // above, run on that loop.
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            // Detaches only the observer; a retry already scheduled under messageTaskTag is not
            // cancelled here.
            reader.state.removeObserver(readerStateObserver)
        }
    }
}
