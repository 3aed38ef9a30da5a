/*
 * Runs one card-payment transaction as a state machine: each Action is posted to an events loop,
 * reduced with the current State into a new State, and mutate then performs the side effects of
 * that change. A usual path runs from Initial through payment configuration loading, reader
 * search, reservation and connection to Preparing, then through gratuity, installment,
 * accessibility, card, PIN and authorization steps, and ends in Completed or Failed. Observers on
 * the configuration, the available readers, connection availability and the reserved reader turn
 * outside changes into Actions, and mutate adds or removes each observer as states require. mutate
 * also sends reader commands when certain states are entered and reports every transition.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.Transaction.Action
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.meta.PlatformClock

import java.util.UUID

/**
 * Each constructor dependency serves one part of the flow. paymentConfigState is observed only in
 * LoadingPaymentInfo, readersProviderHolder during reader search and reservation, and
 * readerConnectionAvailabilityChecker, when not null, while waiting for a reader. clock sets
 * connection deadlines, the three validators are consulted in reduce and mutate, and reporter
 * receives every transition plus tipping events. id is also placed in commands sent to the reader
 * and names the logger.
 */
internal class TransactionImpl(
    override val id: UUID,
    override val reference: TransactionReference,
    private val paymentConfigState: com.torlatro.sdk.commons.state.State<PaymentConfigurationManager.State>,
    private val reporter: TransactionAnalyticsReporter,
    private val readersProviderHolder: AvailableReadersProvider,
    private val translations: Translations,
    private val clock: PlatformClock,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
    private val paymentMethodValidator: PaymentMethodValidator,
    private val offlineTransactionValidator: OfflineTransactionValidator,
    private val gratuityValidator: CardGratuityValidator,
    private val eventsLoop: EventsLoop,
) : Transaction {

    /**
     * Logger scoped to this transaction, keyed by the string form of id.
     */
    internal val logger = Log.transaction.get(id.toString())

    /**
     * Starts in Initial, and mutate is registered as the update callback, so each change made
     * through action() also runs mutate's commands and subscription changes. mutate sends Start
     * only when Preparing is entered from a state other than Preparing,
     * ConfiguringAccessibilityMode or CancelingAccessibilityMode. Those two states reach Preparing
     * only on TransactionStarted, when the reader is already running the transaction, so they skip
     * a second Start. Entering Preparing from a waiting state, such as ReservingReader after a
     * disconnect, sends Start again.
     */
    private val stateHolder = MutableState.create<State>(State.Initial, ::mutate)

    /**
     * The same object as stateHolder, typed as the read-only State so outside code can observe it.
     * Within this class only action() writes it.
     */
    override val state: com.torlatro.sdk.commons.state.State<State> = stateHolder

    /**
     * Registered on the reserved reader's state by mutateReaderStateSubscription and removed once
     * the transaction reaches Completed, Failed or CompletingFailedTransaction, or a state that
     * holds no reader.
     */
    private val readerStateObserver = object : StateObserver<ReaderState> {
        override fun onNext(state: ReaderState) {
            // Re-posts the reader state as an action rather than reducing it here, so reader
            // updates are queued with all other actions and pass through reduce and mutate in the
            // same way.
            action(Action.UpdateReaderState(state))
        }
    }

    /**
     * Active only while observeReadersProvider is true, which covers the reader search and
     * reservation states.
     */
    private val availableReadersObserver = object : StateObserver<AvailableReadersProvider.State> {
        override fun onNext(state: AvailableReadersProvider.State) {
            // NotInitialized becomes Action.NotInitialized, which the search states turn into
            // Failed with AuthRequired and the later card-flow states ignore.
            when (state) {
                is AvailableReadersProvider.State.AvailableReaders -> action(Action.AvailableReaders(state.readers))
                is AvailableReadersProvider.State.NotInitialized -> action(Action.NotInitialized)
            }
        }
    }

    /**
     * Registered only when a checker was supplied and observeReaderConnectionAvailability is true.
     * It delivers on eventsLoop like the other observers.
     */
    private val readerConnectionAvailabilityObserver = object : StateObserver<ReaderConnectionAvailabilityChecker.State> {
        override fun onNext(state: ReaderConnectionAvailabilityChecker.State) {
            // Available lets BluetoothDisabled restart from LoadingPaymentInfo. BluetoothDisabled
            // moves the search and waiting states into BluetoothDisabled, while the update states
            // and the card-flow states ignore it.
            when (state) {
                is ReaderConnectionAvailabilityChecker.State.Available -> action(Action.ReaderConnectionAvailable)
                is ReaderConnectionAvailabilityChecker.State.BluetoothDisabled -> action(Action.BluetoothDisabled)
            }
        }
    }

    /**
     * Registered only while in LoadingPaymentInfo, so a configuration change arriving later does
     * not affect a running transaction; one already posted when it left is ignored.
     */
    private val userConfigObserver = object : StateObserver<PaymentConfigurationManager.State> {
        // Runs on eventsLoop because mutate registers it with that loop.
        override fun onNext(state: PaymentConfigurationManager.State) {
            // Offline is treated the same as NoConfiguration, so LoadingPaymentInfo fails with
            // AuthRequired on either. HasConfiguration carries its configuration into
            // PaymentConfigValue.
            val configAction: Action = when (state) {
                is PaymentConfigurationManager.State.HasConfiguration -> Action.PaymentConfigValue(state.configuration)
                is PaymentConfigurationManager.State.NoConfiguration,
                is PaymentConfigurationManager.State.Offline -> Action.NoPaymentConfig
                is PaymentConfigurationManager.State.WaitingForNetwork,
                is PaymentConfigurationManager.State.WaitingForRetry,
                is PaymentConfigurationManager.State.Loading,
                is PaymentConfigurationManager.State.LoadingOffline -> {
                    // still loading, nothing to report yet
                    return
                }
            }
            // Reached only for HasConfiguration, NoConfiguration and Offline; the four waiting
            // states have already returned without posting anything.
            action(configAction)
        }
    }

    /**
     * Applies an action asynchronously: the call returns before the state changes, so reading
     * state right after action() may still show the previous value. Every state change in this
     * class passes through here, whether it comes from a caller or from one of the observers.
     */
    override fun action(action: Action) {
        // Running reduce inside the posted block keeps reducing off the caller's thread. Any
        // IllegalTransitionException thrown by a reducer is raised inside this block, not to the
        // caller of action().
        eventsLoop.post {
            // update hands the current value to reduce and stores the result; mutate then receives
            // the old and new values. Some commands in mutate are guarded by an old-state check
            // (Preparing, WakingUpReader, UploadingSignature, CancelingGratuity) and go out only
            // on entry. The others, such as Cancel for Canceling, SelectingInstallment,
            // SelectingPaymentApp, SelectingGratuity and the accessibility commands, go out every
            // time mutate receives that state as new.
            stateHolder.update { reduce(it, action) }
        }
    }

    /**
     * Called after something triggers a change in state and we have a state update. Allows us to subscribe and unsubscribe to observers as needed.
     */
    internal fun mutate(old: State, state: State) {
        // send commands to reader
        when (state) {
            is State.Preparing -> if (old !is State.Preparing && old !is State.CancelingAccessibilityMode && old !is State.ConfiguringAccessibilityMode) state.reader.command(TransactionReaderCommands.Start(state.info))
            is State.WakingUpReader -> if (old !is State.WakingUpReader) state.reader.command(ReaderCommand.WakeUp)
            is State.UploadingSignature -> if (old !is State.UploadingSignature) state.reader.command(TransactionReaderCommands.SignatureCollected(id, state.signature))
            is State.Canceling -> state.reader.command(TransactionReaderCommands.Cancel(id, TransactionFailureReason.CanceledByUser(translations)))
            is State.PreparingAccessibilityConfiguration -> state.reader.command(TransactionReaderCommands.RequestAccessibilityMode(id, state.accessibilityMode))
            is State.ConfiguringAccessibilityMode -> state.reader.command(TransactionReaderCommands.ConfigureAccessibilityMode(id, state.accessibilityMode, state.accessibilityConfiguration))
            is State.CancelingAccessibilityMode -> state.reader.command(TransactionReaderCommands.CancelAccessibilityModeConfiguration(id))
            is State.SelectingInstallment -> state.reader.command(InstallmentManager.Command.SelectInstallment(state.info.id, state.option))
            is State.SelectingPaymentApp -> state.reader.command(TransactionsInitializer.Command.SelectExtApp(state.info.id, state.app.id))
            is State.SelectingGratuity -> {
                // The chosen gratuity is checked against the transaction info and the reader model
                // each time mutate receives a SelectingGratuity state; this branch has no check on
                // the old state.
                val validationResult = gratuityValidator.validateGratuity(
                    state.info,
                    state.gratuity,
                    state.readerInfo.model
                )
                // Valid and Skipped both forward the validator's new info, and every other result
                // cancels the reader's transaction with GratuityError. In the cancel case the
                // state stays SelectingGratuity until the reader reports back, for example
                // Declined, which leads to Failed.
                val command: ReaderCommand = when (validationResult) {
                    is CardGratuityValidator.Result.Valid -> {
                        // The validator returns the transaction info to send, so the reader
                        // receives the validated value and not the raw selection.
                        GratuityManager.Command.SetGratuityValue(validationResult.new)
                    }
                    is CardGratuityValidator.Result.Skipped -> {
                        // A skipped gratuity still sends SetGratuityValue, with the info the
                        // validator returned.
                        GratuityManager.Command.SetGratuityValue(validationResult.new)
                    }
                    else -> {
                        // Cancels through the same command that Canceling uses, but with
                        // GratuityError as the reason instead of CanceledByUser.
                        TransactionReaderCommands.Cancel(id, TransactionFailureReason.GratuityError(translations))
                    }
                }
                // A single send point for whichever command the validation chose.
                state.reader.command(command)
            }
            is State.CancelingGratuity -> if (old !is State.CancelingGratuity) state.reader.command(GratuityManager.Command.SetGratuityValue(state.info))
            is State.CompletingFailedTransaction -> state.reader?.command(TransactionReaderCommands.Complete(state.info.id))
            else -> {
            }
        }

        // user config observer
        val oldIsPaymentIntentSyncing = old is State.LoadingPaymentInfo
        // Only LoadingPaymentInfo needs the configuration, so the observer is added on entry and
        // removed on exit, and staying inside LoadingPaymentInfo changes nothing. For example
        // BluetoothDisabled to LoadingPaymentInfo adds it again, and LoadingPaymentInfo to
        // LoadingReaders removes it.
        val newIsPaymentIntentSyncing = state is State.LoadingPaymentInfo
        if (!oldIsPaymentIntentSyncing && newIsPaymentIntentSyncing)
            // Delivery goes through eventsLoop, and onNext then posts an action, so configuration
            // results are reduced in order with the other actions.
            paymentConfigState.addObserver(userConfigObserver, eventsLoop)
        if (oldIsPaymentIntentSyncing && !newIsPaymentIntentSyncing)
            // Removing on exit stops new configuration updates from reaching the later states.
            paymentConfigState.removeObserver(userConfigObserver)

        // readersProvider
        if (!old.observeReadersProvider && state.observeReadersProvider)
            // Moving among LoadingReaders, NoReaderAvailable, SelectReader and ReservingReader
            // keeps the one registration; it is added only when crossing from a state outside that
            // group into it.
            readersProviderHolder.state.addObserver(availableReadersObserver, eventsLoop)
        if (old.observeReadersProvider && !state.observeReadersProvider)
            // Leaving the search group, for example ReservingReader to WaitingReaderConnected or
            // Preparing, stops reader list updates. The waiting states still reduce
            // AvailableReaders actions that were already queued.
            readersProviderHolder.state.removeObserver(availableReadersObserver)

        // readerConnectionAvailabilityChecker
        if (readerConnectionAvailabilityChecker != null) {
            // Without a checker no connection-availability actions are produced here, so
            // BluetoothDisabled and ReaderConnectionAvailable reach the reducers only if someone
            // else posts them.
            val oldShouldObserve = old.observeReaderConnectionAvailability
            val newShouldObserve = state.observeReaderConnectionAvailability
            // Adds on the edge from a non-watching state into a watching one, for example
            // LoadingPaymentInfo to LoadingReaders.
            if (!oldShouldObserve && newShouldObserve)
                readerConnectionAvailabilityChecker.state.addObserver(readerConnectionAvailabilityObserver, eventsLoop)
            // Removes on the opposite edge, for example WakingUpReader to Preparing, or
            // NoReaderAvailable once a direct-pair uri is set.
            if (oldShouldObserve && !newShouldObserve)
                readerConnectionAvailabilityChecker.state.removeObserver(readerConnectionAvailabilityObserver)
        }

        // The reporter sees each old and new pair passed to mutate, after the commands have been
        // sent and the subscriptions adjusted.
        reporter.report(old, state)

        // Reader subscription changes run last, so a command sent on entering a state goes out
        // before the reader's state observer is added or removed for that same transition.
        mutateReaderStateSubscription(old, state)
    }

    /**
     * Tracks one reader at a time: a state counts only if it is not terminal and holds a reader.
     * Equal readers (or both null) need no change, a reader appearing adds the observer, and a
     * reader disappearing removes it. For example SelectReader to ReservingReader(R) gives null
     * then R, so the observer is added; Preparing(R) to Failed gives R then null, because Failed
     * is excluded, so it is removed.
     */
    private fun mutateReaderStateSubscription(oldState: State, newState: State) {
        // only states which still drive the reader keep the reader state subscription
        val isInRightState: (State) -> Boolean = {
            it !is State.Completed && it !is State.Failed && it !is State.CompletingFailedTransaction
        }
        // The old reader counts only if the old state still drives the reader; a terminal old
        // state yields null here.
        val oldReader = if (isInRightState(oldState)) oldState.readerOrNull() else null
        // The same rule for the new state, so entering Completed, Failed or
        // CompletingFailedTransaction always yields null even though those states still carry the
        // reader.
        val newReader = if (isInRightState(newState)) newState.readerOrNull() else null
        // Branches compare readers with ==, so the outcome depends on how Reader defines equality.
        when {
            // Same reader, or no reader on both sides: the existing registration, if any, stays as
            // it is.
            oldReader == newReader -> {
            }
            // The first reader acquired, typically on SelectReader to ReservingReader.
            newReader != null && oldReader == null -> newReader.state.addObserver(readerStateObserver, eventsLoop)
            // The reader is dropped, for example on a return to LoadingReaders or on reaching a
            // terminal state. A switch from one reader straight to a different one falls to the
            // AssertionError below, so states must pass through a readerless state when the reader
            // changes.
            newReader == null && oldReader != null -> oldReader.state?.removeObserver(readerStateObserver)
            else -> throw AssertionError()
        }
    }

    /**
     * Only readers implementing ReaderWithAccessibilitySupport report modes; any other reader
     * gives an empty list, which WaitingForGratuity and PresentCard then carry.
     */
    private val Reader.availableAccessibilityModes: List<AccessibilityModeType>
        get() = if (this is ReaderWithAccessibilitySupport) modes() else emptyList()

    /**
     * The four reader-search states that react to AvailableReaders; it drives the
     * availableReadersObserver edges in mutate.
     */
    private val State.observeReadersProvider: Boolean
        get() = when (this) {
            is State.LoadingReaders -> true
            is State.NoReaderAvailable -> true
            is State.SelectReader -> true
            is State.ReservingReader -> true
            else -> false
        }

    /**
     * True for the states that wait for a reader to be found, reserved, connected, switched on or
     * woken. NoReaderAvailable watches only without a direct-pair uri, so a DirectPair action,
     * which sets the uri, removes the observer.
     */
    private val State.observeReaderConnectionAvailability: Boolean
        get() = when (this) {
            is State.BluetoothDisabled -> true
            is State.LoadingReaders -> true
            is State.SelectReader -> true
            is State.ReservingReader -> true
            is State.WaitingReaderConnected -> true
            is State.WaitingReaderTurnedOn -> true
            is State.WakingUpReader -> true
            is State.NoReaderAvailable -> directPairUri == null
            else -> false
        }

    /**
     * Returns the info with gratuity switched from NotRequested to Requested when the
     * configuration for this reader model allows it; otherwise the gratuity value is kept as it
     * is.
     */
    private fun TransactionInfo.maybeRequestGratuity(readerModel: ReaderModel): TransactionInfo {
        // Takes the first configuration whose reader model matches; null entries in the list are
        // skipped by the safe call.
        val gratuityConfig = paymentConfiguration.gratuityConfigs.firstOrNull { it?.readerModel == readerModel }
        // All four conditions must hold: a config exists, it is enabled, it is available and it
        // names an apiStyle. For example an enabled, available config with a null apiStyle leaves
        // gratuity off.
        val gratuityEnabled = gratuityConfig != null && gratuityConfig.isEnabled && gratuityConfig.isAvailable && gratuityConfig.apiStyle != null
        // Only NotRequested is upgraded; a gratuity that is already Requested or otherwise set is
        // never reset here.
        val gratuityInfo = if (gratuity is GratuityInfo.NotRequested && gratuityEnabled) GratuityInfo.Requested else gratuity
        // Calls TransactionInfo.mutate with the unchanged amount and the chosen gratuity.
        return mutate(amount, gratuityInfo)
    }

    /**
     * Maps reader reports during Preparing to the next step; any TransactionReaderStates not
     * listed keeps the current state.
     */
    private fun onTransactionReaderStatesWhilePreparing(current: State.Preparing, state: TransactionReaderStates): State {
        // A report for a different transaction id sends the flow back to reader search with no
        // exclusions. The new state holds no reader, so the reader observer is removed and the
        // reader must be chosen again.
        if (state.transaction.id != current.info.id) {
            // The direct-pair uri is not passed on here.
            return State.LoadingReaders(current.info, emptySet())
        }
        // HasFinalAmount and SelectingInstallment take the reader's own transaction object, so
        // changes the reader made carry forward; Declined and RequestingGratuity keep
        // current.info.
        return when (state) {
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, state.reason, current.readerOrNull())
            is TransactionReaderStates.RequestingGratuity -> State.WaitingForGratuity(
                current.info,
                current.readerInfo,
                state.requestType,
                state.maxPercentage,
                state.allowCents,
                current.reader,
                current.reader.availableAccessibilityModes,
            )
            is TransactionReaderStates.SelectingInstallment -> State.SelectInstallment(state.transaction, current.readerInfo, state.options, current.reader)
            is TransactionReaderStates.HasFinalAmount -> State.Initializing(state.transaction, current.readerInfo, current.reader)
            else -> current
        }
    }

    /**
     * Handles a reader Updating report for the reservation, waiting, wake-up and update states,
     * returning current whenever no rule applies.
     */
    private fun onUpdatingReader(
        current: State,
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        reader: Reader,
        readerState: ReaderState.Updating,
    ): State {
        // softwareUpdate decides the path: a Necessary update drives the update states below, and
        // any other value can only end a wait by moving to Preparing.
        if (readerState.configuration.softwareUpdate != ReaderSoftwareUpdate.Necessary) {
            // True only when this Updating state is also a ReadyForTransaction.
            val isReady = readerState is TransactionReaderStates.ReadyForTransaction
            // Branch order matters only across state types; each waiting state has its own branch
            // so that current.readerInfo is read after a smart cast.
            when {
                // From ReservingReader the reader's fresh info and stats replace those in
                // SelectedReaderInfo, the tag is kept, and gratuity may be requested for the
                // model.
                current is State.ReservingReader && isReady -> return State.Preparing(
                    info.maybeRequestGratuity(current.readerInfo.model),
                    SelectedReaderInfo(current.readerInfo.tag, readerState.info, readerState.stats),
                    reader,
                )
                // The same Preparing as above for a reader that was being woken.
                current is State.WakingUpReader && isReady -> return State.Preparing(
                    info.maybeRequestGratuity(current.readerInfo.model),
                    SelectedReaderInfo(current.readerInfo.tag, readerState.info, readerState.stats),
                    reader,
                )
                // The same Preparing for a reader that was connecting.
                current is State.WaitingReaderConnected && isReady -> return State.Preparing(
                    info.maybeRequestGratuity(current.readerInfo.model),
                    SelectedReaderInfo(current.readerInfo.tag, readerState.info, readerState.stats),
                    reader,
                )
                // The same Preparing for a reader that was being waited on to switch on.
                current is State.WaitingReaderTurnedOn && isReady -> return State.Preparing(
                    info.maybeRequestGratuity(current.readerInfo.model),
                    SelectedReaderInfo(current.readerInfo.tag, readerState.info, readerState.stats),
                    reader,
                )
                // The update states receiving a non-mandatory Updating state is treated as
                // unreachable and throws an AssertionError.
                current is State.ReaderUpdating ||
                current is State.UpdateFailed ||
                current is State.ReaderRebooting -> throw AssertionError("Updating state should be possible only for mandatory update")
            }
        } else {
            // Only Started, Failed and Rebooting move the state, and each rebuilds
            // SelectedReaderInfo from the reader's info and stats under the original tag.
            when (readerState) {
                is UpdateReaderStates.Started -> return State.ReaderUpdating(
                    info,
                    SelectedReaderInfo(readerInfo.tag, readerState.info, readerState.stats),
                    readerState.stats.toUpdateProgress(),
                    reader,
                )
                is UpdateReaderStates.Failed -> return State.UpdateFailed(
                    info,
                    SelectedReaderInfo(readerInfo.tag, readerState.info, readerState.stats),
                    readerState.error,
                    reader,
                )
                is UpdateReaderStates.Rebooting -> return State.ReaderRebooting(
                    info,
                    SelectedReaderInfo(readerInfo.tag, readerState.info, readerState.stats),
                    reader,
                )
            }
        }
        // Every unmatched case lands here, for example a non-ready Updating while reserving, or an
        // update stage other than the three above.
        return current
    }

    // drops readers which are online again from the excluded list
    private fun Set<String>.removeOnlineReaders(readers: List<AvailableReader>): Set<String> =
        this - readers.asSequence().filter { it.isOnline }.map { it.tag }

    /**
     * Derives the entry mode from how the card was presented; the Preparing branches check
     * isCardPresented before calling it.
     */
    private fun CardReaderStats.toCardEntryMode(): CardEntryMode = when (cardPresenceState) {
        // Unknown is not a presented card, so asking for its entry mode throws.
        CardPresenceState.Unknown -> throw AssertionError()
        // NotPresented has no entry mode either and throws in the same way.
        CardPresenceState.NotPresented -> throw AssertionError()
        // An inserted card reads the chip.
        CardPresenceState.CardInserted -> CardEntryMode.Chip
        // A swipe reads the magstripe.
        CardPresenceState.CardSwiped -> CardEntryMode.Magstripe
        // A contactless read maps to Contactless.
        CardPresenceState.CtlsCardRead -> CardEntryMode.Contactless
    }

    /**
     * Used only when a mandatory update reports Started, to seed ReaderUpdating with a progress
     * value.
     */
    private fun CardReaderStats.toUpdateProgress(): Double {
        // Copied to a local so the smart cast below applies to one read of updateStatus.
        val status = updateStatus
        // Any status other than InProgress throws, so Started must come with InProgress stats.
        if (status !is ReaderUpdateStatus.InProgress) {
            throw AssertionError("Unsupported reader update status $status")
        }
        // Passed through unchanged; this code does not check its range.
        return status.progress
    }

    /**
     * Returns null for every processing mode except OFFLINE, which callers read as nothing to
     * check.
     */
    private fun validateV3OfflineConfigs(info: TransactionInfo): OfflineTransactionValidator.Result? =
        if (info.processingMode == ProcessingMode.OFFLINE) {
            // Offline transactions are checked against one reader model fixed in this call,
            // whatever reader is later chosen.
            offlineTransactionValidator.validateOfflineTransaction(info, ReaderModel.DatecsV3)
        } else {
            // A non-offline transaction skips offline validation.
            null
        }

    /**
     * Dispatches on the concrete state to its own reducer. The when is used as an expression with
     * no else, so a new State subtype will not compile until a branch and a reducer are added.
     * Each reducer returns current to ignore an action and throws IllegalTransitionException for
     * any action it does not list.
     */
    internal fun reduce(current: State, action: Action): State = when (current) {
        is State.Initial -> reduce(current, action)
        is State.BluetoothDisabled -> reduce(current, action)
        is State.LoadingPaymentInfo -> reduce(current, action)
        is State.LoadingReaders -> reduce(current, action)
        is State.NoReaderAvailable -> reduce(current, action)
        is State.SelectReader -> reduce(current, action)
        is State.ReservingReader -> reduce(current, action)
        is State.WaitingReaderConnected -> reduce(current, action)
        is State.WaitingReaderTurnedOn -> reduce(current, action)
        is State.ReaderUpdating -> reduce(current, action)
        is State.UpdateFailed -> reduce(current, action)
        is State.ReaderRebooting -> reduce(current, action)
        is State.WakingUpReader -> reduce(current, action)
        is State.Preparing -> reduce(current, action)
        is State.WaitingForGratuity -> reduce(current, action)
        is State.GratuityNotSupported -> reduce(current, action)
        is State.CancelingGratuity -> reduce(current, action)
        is State.SelectingGratuity -> reduce(current, action)
        is State.WrongGratuityValue -> reduce(current, action)
        is State.SelectInstallment -> reduce(current, action)
        is State.SelectingInstallment -> reduce(current, action)
        is State.Initializing -> reduce(current, action)
        is State.PresentCard -> reduce(current, action)
        is State.PreparingAccessibilityConfiguration -> reduce(current, action)
        is State.AccessibilityConfiguration -> reduce(current, action)
        is State.ConfiguringAccessibilityMode -> reduce(current, action)
        is State.CancelingAccessibilityMode -> reduce(current, action)
        is State.CardPresented -> reduce(current, action)
        is State.PaymentAppList -> reduce(current, action)
        is State.SelectingPaymentApp -> reduce(current, action)
        is State.PinEntrance -> reduce(current, action)
        is State.WrongPinEntered -> reduce(current, action)
        is State.Authorizing -> reduce(current, action)
        is State.RemoveCard -> reduce(current, action)
        is State.Approved -> reduce(current, action)
        is State.RequireSignature -> reduce(current, action)
        is State.UploadingSignature -> reduce(current, action)
        is State.Canceling -> reduce(current, action)
        is State.Completed -> reduce(current, action)
        is State.Failed -> reduce(current, action)
        is State.CompletingFailedTransaction -> reduce(current, action)
    }

    // state / action
    private fun reduce(current: State.Initial, action: Action): State = when (action) {
        is Action.Start -> if (action.info.amount <= 0L) {
            // A non-positive amount fails at once with InvalidArguments; for example an amount of
            // 0 goes straight from Initial to Failed without loading configuration or touching a
            // reader.
            State.Failed(current.readerInfoOrNull(), action.info, TransactionFailureReason.InvalidArguments(translations), current.readerOrNull())
        } else {
            // A positive amount starts configuration loading, and entering LoadingPaymentInfo
            // makes mutate register userConfigObserver. DirectPair is ignored in Initial and every
            // other action throws.
            State.LoadingPaymentInfo(action.info)
        }
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * ReaderConnectionAvailable restarts from LoadingPaymentInfo, so configuration is fetched
     * again and the search starts with no exclusions, since this state keeps only the info.
     * DirectPair restarts the same way but carries its uri. NotInitialized fails with
     * AuthRequired, Cancel with CanceledByUser, and reader, configuration and repeated Bluetooth
     * actions are ignored.
     */
    private fun reduce(current: State.BluetoothDisabled, action: Action): State = when (action) {
        is Action.ReaderConnectionAvailable -> State.LoadingPaymentInfo(current.info)
        is Action.BluetoothDisabled -> current
        is Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.CanceledByUser(translations), current.readerOrNull())
        is Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.AuthRequired(translations), current.readerOrNull())
        is Action.AvailableReaders -> current
        is Action.SelectReader -> current
        is Action.UpdateReaderState -> current
        is Action.NoPaymentConfig, is Action.PaymentConfigValue -> current
        is Action.DirectPair -> State.LoadingPaymentInfo(current.info, action.uri)
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for userConfigObserver. DirectPair is ignored here, so a uri is kept only if it
     * arrived earlier through BluetoothDisabled and sits in current.directPairUri, which then
     * passes on to LoadingReaders.
     */
    private fun reduce(current: State.LoadingPaymentInfo, action: Action): State = when (action) {
        is Action.PaymentConfigValue -> current.info.toTransactionInfo(action.config).let {
            // The offline check runs first. On Failed, the return leaves reduce itself because let
            // is inline, so an offline failure wins even if the payment method would also fail.
            // Failed gets the info built from the configuration, not current.info.
            when (val result = validateV3OfflineConfigs(it)) {
                is OfflineTransactionValidator.Result.Failed ->
                    return State.Failed(current.readerInfoOrNull(), it, result.reason, current.readerOrNull())
                else -> {}
            }

            // Ok starts the reader search with no exclusions and keeps the direct-pair uri; Failed
            // ends the transaction with the validator's reason.
            when (val result = paymentMethodValidator.validate(it, action.config.configs)) {
                is PaymentMethodValidator.Result.Ok -> State.LoadingReaders(it, emptySet(), current.directPairUri)
                is PaymentMethodValidator.Result.Failed -> State.Failed(current.readerInfoOrNull(), it, result.reason, current.readerOrNull())
            }
        }
        is Action.NoPaymentConfig -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.AuthRequired(translations), current.readerOrNull())
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)
        is Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.CanceledByUser(translations), current.readerOrNull())
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the first reader list. Bluetooth off moves to BluetoothDisabled, which keeps only
     * the info, so both the exclusions and the direct-pair uri are dropped on that path.
     * Configuration, selection and direct-pair actions are ignored here.
     */
    private fun reduce(current: State.LoadingReaders, action: Action): State = when (action) {
        is Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.AuthRequired(translations), current.readerOrNull())
        is Action.AvailableReaders -> {
            // Readers that are online again leave the excluded set first. For example excluded {A,
            // B} with readers [A online, B offline, C] gives excluded {B} and available [A, C], so
            // the state becomes SelectReader.
            val excludedReaders = current.excludedReaders.removeOnlineReaders(action.readers)
            //seeking for available readers
            val availableReaders = action.readers.filterNot { it.tag in excludedReaders }
            // Empty after filtering, for example excluded {B} and readers [B offline], means no
            // selectable reader.
            if (availableReaders.isEmpty()) {
                // The direct-pair uri carries over, so NoReaderAvailable can tell whether it
                // should keep watching connection availability.
                State.NoReaderAvailable(current.info, excludedReaders, current.directPairUri)
            } else {
                // The selection list holds only non-excluded readers; excluded ones are kept
                // separately for the next update.
                State.SelectReader(current.info, availableReaders, excludedReaders)
            }
        }
        is Action.NoPaymentConfig, is Action.PaymentConfigValue -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)
        is Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.CanceledByUser(translations), current.readerOrNull())
        is Action.SelectReader -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Idles until a usable reader appears. DirectPair stores its uri in a new NoReaderAvailable,
     * and reader state updates are ignored.
     */
    private fun reduce(current: State.NoReaderAvailable, action: Action): State = when (action) {
        is Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.AuthRequired(translations), current.readerOrNull())
        is Action.AvailableReaders -> {
            // The same online-again pruning as in LoadingReaders; for example excluded {A} and
            // readers [A online] gives an empty set.
            val excludedReaders = current.excludedReaders.removeOnlineReaders(action.readers)
            //seeking for available readers
            val availableReaders = action.readers.filterNot { it.tag in excludedReaders }
            when {
                // Any selectable reader moves to SelectReader.
                availableReaders.isNotEmpty() -> State.SelectReader(current.info, availableReaders, excludedReaders)
                // No reader is selectable, but the excluded set shrank, so a new state with the
                // smaller set is built. Otherwise current is returned unchanged.
                excludedReaders.size != current.excludedReaders.size -> State.NoReaderAvailable(current.info, excludedReaders)
                else -> current
            }
        }
        is Action.NoPaymentConfig, is Action.PaymentConfigValue -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)
        is Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.CanceledByUser(translations), current.readerOrNull())
        is Action.SelectReader -> current
        is Action.DirectPair -> State.NoReaderAvailable(current.info, current.excludedReaders, action.uri)
        is Action.UpdateReaderState -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Holds the offered readers until the user picks a tag, refreshing the list on every reader
     * update.
     */
    private fun reduce(current: State.SelectReader, action: Action): State = when (action) {
        is Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.AuthRequired(translations), current.readerOrNull())
        is Action.AvailableReaders -> {
            // Exclusions are pruned again, so readers that came back online become selectable.
            val excludedReaders = current.excludedReaders.removeOnlineReaders(action.readers)
            //seeking for available readers
            val availableReaders = action.readers.filterNot { it.tag in excludedReaders }
            // All offered readers vanished or are excluded.
            if (availableReaders.isEmpty()) {
                // Built from the pruned exclusions.
                State.NoReaderAvailable(current.info, excludedReaders)
            } else {
                // A fresh list replaces the previous one even when it holds the same readers.
                State.SelectReader(current.info, availableReaders, excludedReaders)
            }
        }
        is Action.SelectReader -> {
            // The tag is looked up only among the offered readers. An unknown tag builds a fresh
            // SelectReader with the same readers and exclusions, and a match reserves that reader
            // with its info and battery state.
            current.readers.firstOrNull { it.tag == action.tag }?.let {
                State.ReservingReader(current.info, SelectedReaderInfo(action.tag, it.info, it.batteryState), current.excludedReaders, it.reader)
            } ?: State.SelectReader(current.info, current.readers, current.excludedReaders)
        }
        is Action.NoPaymentConfig, is Action.PaymentConfigValue -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)
        is Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.CanceledByUser(translations), current.readerOrNull())
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The reader is chosen and its state is now observed. Connecting and Configuring start a
     * connection deadline, Sleeping wakes it, InTransaction or Invalid restarts the search,
     * Updating goes through onUpdatingReader, and ReadyForTransaction goes straight to Preparing.
     */
    private fun reduce(current: State.ReservingReader, action: Action): State = when (action) {
        is Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.AuthRequired(translations), current.readerOrNull())
        is Action.AvailableReaders -> when {
            // The reserved reader is still listed, so the reservation continues.
            action.readers.any { it.tag == current.readerInfo.tag } -> current
            // The reserved reader is gone but others exist, so the user chooses again with
            // exclusions cleared.
            action.readers.isNotEmpty() -> State.SelectReader(current.info, action.readers, emptySet())
            else -> State.NoReaderAvailable(current.info, emptySet())
        }
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Connecting -> State.WaitingReaderConnected(current.info, current.readerInfo, current.excludedReaders, clock.timeSinceBoot.plus(TIMEOUT), current.reader)
            is ReaderState.InTransaction,
            is ReaderState.Invalid -> State.LoadingReaders(current.info, current.excludedReaders)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is ReaderState.Updating -> onUpdatingReader(current, current.info, current.readerInfo, current.reader, readerState)
            is ReaderState.Configuring -> State.WaitingReaderConnected(current.info, current.readerInfo, current.excludedReaders, clock.timeSinceBoot.plus(TIMEOUT), current.reader, true)
            is TransactionReaderStates.ReadyForTransaction -> State.Preparing(
                info = current.info.maybeRequestGratuity(current.readerInfo.model),
                readerInfo = SelectedReaderInfo(current.readerInfo.tag, readerState.info, readerState.stats),
                reader = current.reader,
            )
            else -> current
        }
        is Action.NoPaymentConfig, is Action.PaymentConfigValue -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)
        is Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.CanceledByUser(translations), current.readerOrNull())
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the reserved reader to connect until timeoutAt. Configuring keeps the existing
     * deadline and sets the trailing flag instead of starting a new wait.
     */
    private fun reduce(current: State.WaitingReaderConnected, action: Action): State = when (action) {
        is Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.AuthRequired(translations), current.readerOrNull())
        is Action.AvailableReaders -> when {
            // The reserved reader is still listed, so waiting continues.
            action.readers.any { it.tag == current.readerInfo.tag } -> current
            // As in ReservingReader, losing the reserved reader returns to selection with
            // exclusions cleared.
            action.readers.isNotEmpty() -> State.SelectReader(current.info, action.readers, emptySet())
            else -> State.NoReaderAvailable(current.info, emptySet())
        }
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> {
                // Integrated readers keep waiting on disconnect whatever the time. Others wait
                // until the deadline, for example entered at 1000 with timeoutAt 21000, a
                // disconnect at 5000 keeps waiting.
                if (current.readerInfo.capabilities.isIntegratedReader || clock.timeSinceBoot < current.timeoutAt)
                    // Stays, so the reader has the rest of its window to connect.
                    current
                else
                    State.WaitingReaderTurnedOn(current.info, current.readerInfo, current.excludedReaders, clock.timeSinceBoot.plus(TIMEOUT), current.reader)
            }
            is ReaderState.InTransaction,
            is ReaderState.Invalid -> State.LoadingReaders(current.info, current.excludedReaders)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is ReaderState.Updating -> onUpdatingReader(current, current.info, current.readerInfo, current.reader, readerState)
            is ReaderState.Configuring -> State.WaitingReaderConnected(current.info, current.readerInfo, current.excludedReaders, current.timeoutAt, current.reader, true)
            is TransactionReaderStates.ReadyForTransaction -> State.Preparing(
                info = current.info.maybeRequestGratuity(current.readerInfo.model),
                readerInfo = SelectedReaderInfo(current.readerInfo.tag, readerState.info, readerState.stats),
                reader = current.reader,
            )
            else -> current
        }
        is Action.NoPaymentConfig, is Action.PaymentConfigValue -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)
        is Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.CanceledByUser(translations), current.readerOrNull())
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits, with a fresh deadline, for a reader that stayed disconnected past the connection
     * window; its other reader transitions match WaitingReaderConnected except Configuring, which
     * is ignored here.
     */
    private fun reduce(current: State.WaitingReaderTurnedOn, action: Action): State = when (action) {
        is Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.AuthRequired(translations), current.readerOrNull())
        is Action.AvailableReaders -> when {
            // The reader is still listed, so waiting continues.
            action.readers.any { it.tag == current.readerInfo.tag } -> current
            // Losing the reader returns to selection with exclusions cleared.
            action.readers.isNotEmpty() -> State.SelectReader(current.info, action.readers, emptySet())
            else -> State.NoReaderAvailable(current.info, emptySet())
        }
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> if (clock.timeSinceBoot >= current.timeoutAt) {
                // Past the deadline the reader's tag is added to the exclusions and the search
                // restarts. The reader stays out of the list until it reports online again, when
                // removeOnlineReaders drops it.
                State.LoadingReaders(current.info, current.excludedReaders + current.readerInfo.tag)
            } else {
                // Before the deadline a disconnect keeps waiting.
                current
            }
            is ReaderState.InTransaction,
            is ReaderState.Invalid -> State.LoadingReaders(current.info, current.excludedReaders)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is ReaderState.Updating -> onUpdatingReader(current, current.info, current.readerInfo, current.reader, readerState)
            is TransactionReaderStates.ReadyForTransaction -> State.Preparing(
                info = current.info.maybeRequestGratuity(current.readerInfo.model),
                readerInfo = SelectedReaderInfo(current.readerInfo.tag, readerState.info, readerState.stats),
                reader = current.reader,
            )
            else -> current
        }
        is Action.NoPaymentConfig, is Action.PaymentConfigValue -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)
        is Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.CanceledByUser(translations), current.readerOrNull())
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Shows progress of a mandatory update. Disconnect returns to ReservingReader with exclusions
     * cleared, so the reconnect is watched again; InTransaction throws, and Bluetooth and reader
     * list changes are ignored.
     */
    private fun reduce(current: State.ReaderUpdating, action: Action): State = when (action) {
        is Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.AuthRequired(translations), current.readerOrNull())
        is Action.AvailableReaders -> current
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is ReaderState.InTransaction -> throw IllegalTransitionException(current, action)
            is ReaderState.Updating -> onUpdatingReader(current, current.info, current.readerInfo, current.reader, readerState)
            else -> current
        }
        is Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.CanceledByUser(translations), current.readerOrNull())
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the reader to come back after an update. Configuring starts a new connection
     * deadline, ReadyForTransaction goes straight to Preparing, and RebootTimeout gives up on the
     * reader and restarts the search with no exclusions.
     */
    private fun reduce(current: State.ReaderRebooting, action: Action): State = when (action) {
        is Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.AuthRequired(translations), current.readerOrNull())
        is Action.AvailableReaders -> current
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is ReaderState.InTransaction -> throw IllegalTransitionException(current, action)
            is ReaderState.Updating -> onUpdatingReader(current, current.info, current.readerInfo, current.reader, readerState)
            is ReaderState.Configuring -> State.WaitingReaderConnected(current.info, current.readerInfo, emptySet(), TIMEOUT + clock.timeSinceBoot, current.reader, true)
            is TransactionReaderStates.ReadyForTransaction -> State.Preparing(
                info = current.info.maybeRequestGratuity(current.readerInfo.model),
                readerInfo = SelectedReaderInfo(current.readerInfo.tag, readerState.info, readerState.stats),
                reader = current.reader,
            )
            else -> current
        }
        is Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.CanceledByUser(translations), current.readerOrNull())
        is Action.RebootTimeout -> State.LoadingReaders(current.info, emptySet())
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Like ReaderUpdating: a further Updating state can resume the update, and disconnect or sleep
     * resumes reservation or wake-up.
     */
    private fun reduce(current: State.UpdateFailed, action: Action): State = when (action) {
        is Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.AuthRequired(translations), current.readerOrNull())
        is Action.AvailableReaders -> current
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is ReaderState.InTransaction -> throw IllegalTransitionException(current, action)
            is ReaderState.Updating -> onUpdatingReader(current, current.info, current.readerInfo, current.reader, readerState)
            else -> current
        }
        is Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.CanceledByUser(translations), current.readerOrNull())
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * mutate sends WakeUp once on entry. A disconnect restarts the search, FallingInSleep goes
     * back to reservation so the reader's next state decides again, and ReadyForTransaction moves
     * to Preparing.
     */
    private fun reduce(current: State.WakingUpReader, action: Action): State = when (action) {
        is Action.NotInitialized -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.AuthRequired(translations), current.readerOrNull())
        is Action.AvailableReaders -> current
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected,
            is ReaderState.Disconnecting -> State.LoadingReaders(current.info, emptySet())
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Updating -> onUpdatingReader(current, current.info, current.readerInfo, current.reader, readerState)
            is TransactionReaderStates.ReadyForTransaction -> State.Preparing(
                info = current.info.maybeRequestGratuity(current.readerInfo.model),
                readerInfo = SelectedReaderInfo(current.readerInfo.tag, readerState.info, readerState.stats),
                reader = current.reader,
            )
            else -> current
        }
        is Action.NoPaymentConfig, is Action.PaymentConfigValue -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)
        is Action.Cancel -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.CanceledByUser(translations), current.readerOrNull())
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the reader to start the transaction sent by Start. GratuityNotSupported and
     * Sleeping are matched before the general TransactionReaderStates branch, so they win if a
     * reader state matches both. Cancel goes through Canceling, which asks the reader to cancel.
     */
    private fun reduce(current: State.Preparing, action: Action): State = when (action) {
        is Action.NotInitialized -> current
        is Action.AvailableReaders -> current
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is TransactionReaderStates.RequestingGratuity.GratuityNotSupported -> State.GratuityNotSupported(current.info, current.readerInfo, readerState.requestType, current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is TransactionReaderStates -> onTransactionReaderStatesWhilePreparing(current, readerState)
            else -> current
        }
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the user to pick one of the options the reader offered; the reader can still
     * decline.
     */
    private fun reduce(current: State.SelectInstallment, action: Action): State = when (action) {
        is Action.NotInitialized -> current
        is Action.AvailableReaders -> current
        is Action.SelectInstallment -> {
            // Options are matched by card type and installment count, not by identity, so a copied
            // option with the same values selects the offered one.
            val selectedOption = current.options.firstOrNull { it.cardType == action.option.cardType && it.installments == action.option.installments }

            // The matched offered option is used, so SelectingInstallment sends the reader its own
            // option object.
            if (selectedOption != null)
                // An unknown option keeps the list open.
                State.SelectingInstallment(current.info, current.readerInfo, selectedOption, current.reader)
            else
                current
        }
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            else -> current
        }
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * mutate sends the chosen option; HasFinalAmount then moves to Initializing with the reader's
     * updated transaction.
     */
    private fun reduce(current: State.SelectingInstallment, action: Action): State = when (action) {
        is Action.NotInitialized -> current
        is Action.AvailableReaders -> current
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is TransactionReaderStates.HasFinalAmount -> State.Initializing(readerState.transaction, current.readerInfo, current.reader)
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            else -> current
        }
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the customer's gratuity. Reader tipping progress and completion are reported to
     * analytics without changing state, and an accessibility mode can be requested first.
     */
    private fun reduce(current: State.WaitingForGratuity, action: Action): State = when (action) {
        is Action.NotInitialized -> current
        is Action.AvailableReaders -> current
        is Action.SelectGratuity -> {
            // Read once so the rebuilt configuration below copies the other fields from the same
            // object.
            val paymentConfiguration = current.info.paymentConfiguration
            // The same lookup as maybeRequestGratuity: the first config for this reader model.
            val gratuityConfig = paymentConfiguration.gratuityConfigs.firstOrNull { it?.readerModel == current.readerInfo.model }
            // With no config for the model the info goes on unchanged.
            if (gratuityConfig == null) {
                // The selected mode is not stored anywhere on this path.
                State.SelectingGratuity(current.info, current.readerInfo, current.mode, action.gratuity, action.isFromPreset, current.reader)
            } else {
                // store the selected mode in the gratuity config of this reader model
                val updatedGratuityConfig = gratuityConfig.copy(apiStyle = action.mode)
                // Rebuilds the configuration with every field copied except the gratuity list,
                // where only entries for this reader model get the new apiStyle. For example a
                // list with configs for two models changes just the entry matching this reader.
                val configuration = PaymentConfiguration(
                    paymentConfiguration.currency,
                    paymentConfiguration.configs,
                    paymentConfiguration.accountTypeSelectionEnabled,
                    paymentConfiguration.installmentConfig,
                    paymentConfiguration.gratuityConfigs.map { if (it?.readerModel == current.readerInfo.model) updatedGratuityConfig else it },
                    paymentConfiguration.offlineConfigs,
                )
                // The updated info reaches the reader through the SelectingGratuity command in
                // mutate.
                State.SelectingGratuity(current.info.mutate(configuration), current.readerInfo, current.mode, action.gratuity, action.isFromPreset, current.reader)
            }
        }
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is TransactionReaderStates.RequestingGratuity.GratuityValueInvalid -> State.WrongGratuityValue(current.info, current.readerInfo, current.mode, readerState.error, current.reader)
            is TransactionReaderStates.RequestingGratuity.TippingAmountError -> State.WrongGratuityValue(current.info, current.readerInfo, current.mode, readerState.error, current.reader)
            is GratuityManager.State.WaitingForGratuity -> {
                // Only tipping events that are present are reported.
                readerState.tippingEvent?.let {
                    // The event carries the current info and reader info for analytics.
                    reporter.report(TransactionAnalyticsReporter.Event.TippingInProgressEvent(it, current.info, current.readerInfo))
                }
                // Progress reports never change the state.
                current
            }
            is GratuityManager.State.GratuityProvided -> {
                // Completion is reported with the reader's status when an event is present.
                readerState.tippingCompletedEvent?.let {
                    reporter.report(TransactionAnalyticsReporter.Event.TippingCompletedTrackEvent(readerState.status, it, current.info, current.readerInfo))
                }
                // The state still waits for HasFinalAmount or SelectingInstallment to move on.
                current
            }
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            is TransactionReaderStates.SelectingInstallment -> State.SelectInstallment(readerState.transaction, current.readerInfo, readerState.options, current.reader)
            is TransactionReaderStates.HasFinalAmount -> State.Initializing(readerState.transaction, current.readerInfo, current.reader)
            else -> current
        }
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.SelectAccessibilityMode -> {
            // Leaves gratuity to configure accessibility; mutate then sends
            // RequestAccessibilityMode.
            State.PreparingAccessibilityConfiguration(current.info, current.readerInfo, action.mode, current.reader)
        }
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * mutate has sent the validated gratuity or a cancel. Further SelectGratuity actions are
     * ignored, an invalid value from the reader goes to WrongGratuityValue, and the final amount
     * leads to Initializing.
     */
    private fun reduce(current: State.SelectingGratuity, action: Action): State = when (action) {
        is Action.NotInitialized -> current
        is Action.AvailableReaders -> current
        is Action.SelectGratuity -> current
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is TransactionReaderStates.RequestingGratuity.GratuityValueInvalid -> State.WrongGratuityValue(current.info, current.readerInfo, current.mode, readerState.error, current.reader)
            is TransactionReaderStates.RequestingGratuity.TippingAmountError -> State.WrongGratuityValue(current.info, current.readerInfo, current.mode, readerState.error, current.reader)
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            is TransactionReaderStates.SelectingInstallment -> State.SelectInstallment(readerState.transaction, current.readerInfo, readerState.options, current.reader)
            is TransactionReaderStates.HasFinalAmount -> State.Initializing(readerState.transaction, current.readerInfo, current.reader)
            else -> current
        }
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The reader cannot take a gratuity. CancelGratuity moves on, and mutate then sends the info
     * once so the reader can continue.
     */
    private fun reduce(current: State.GratuityNotSupported, action: Action): State = when (action) {
        is Action.CancelGratuity -> State.CancelingGratuity(current.info, current.readerInfo, current.reader)
        is Action.NotInitialized -> current
        is Action.AvailableReaders -> current
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            else -> current
        }
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the reader to confirm the gratuity value; HasGratuityValue carries the reader's
     * transaction into Initializing.
     */
    private fun reduce(current: State.CancelingGratuity, action: Action): State = when (action) {
        is Action.CancelGratuity -> current
        is Action.NotInitialized -> current
        is Action.AvailableReaders -> current
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is GratuityManager.State.HasGratuityValue -> State.Initializing(readerState.transaction, current.readerInfo, current.reader)
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            else -> current
        }
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * A new SelectGratuity retries validation through SelectingGratuity, and a new
     * RequestingGratuity from the reader reopens WaitingForGratuity with its limits.
     */
    private fun reduce(current: State.WrongGratuityValue, action: Action): State = when (action) {
        is Action.NotInitialized -> current
        is Action.AvailableReaders -> current
        is Action.SelectGratuity -> State.SelectingGratuity(current.info, current.readerInfo, current.mode, action.gratuity, action.isFromPreset, current.reader)
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is TransactionReaderStates.RequestingGratuity -> State.WaitingForGratuity(
                current.info,
                current.readerInfo,
                readerState.requestType,
                readerState.maxPercentage,
                readerState.allowCents,
                current.reader,
                current.reader.availableAccessibilityModes,
            )
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            else -> current
        }
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The amount is final; the reader's Preparing report decides between waiting for a card and a
     * card already presented.
     */
    private fun reduce(current: State.Initializing, action: Action): State = when (action) {
        is Action.NotInitialized -> current
        is Action.AvailableReaders -> current
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            is TransactionReaderStates.Preparing -> if (readerState.stats.cardPresenceState.isCardPresented) {
                // A card is already in place, so the entry mode comes from the reader's stats.
                State.CardPresented(current.info, current.readerInfo, readerState.stats.toCardEntryMode(), current.reader)
            } else {
                // No card yet, so the reader's accessibility modes are offered while waiting.
                State.PresentCard(current.info, current.readerInfo, current.reader.availableAccessibilityModes, current.reader)
            }
            else -> current
        }
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for a card. A contactless PIN request comes straight from here, and accessibility
     * configuration can still be requested.
     */
    private fun reduce(current: State.PresentCard, action: Action): State = when (action) {
        is Action.AvailableReaders -> current
        is Action.NotInitialized -> current
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            is TransactionReaderStates.Preparing -> if (readerState.stats.cardPresenceState.isCardPresented) {
                // Card detected, so the entry mode is taken from the stats.
                State.CardPresented(current.info, current.readerInfo, readerState.stats.toCardEntryMode(), current.reader)
            } else if (readerState.transaction !== current.info) { // info changed?
                // Reference inequality catches a new info object from the reader even if its
                // contents are equal, and the stored modes carry over.
                State.PresentCard(readerState.transaction, current.readerInfo, current.availableAccessibilityModes, current.reader)
            } else {
                // Same info object and no card: nothing changes.
                current
            }

            is TransactionReaderStates.PinEntrance -> State.PinEntrance(
                current.info,
                current.readerInfo,
                CardEntryMode.Contactless,
                false,
                readerState.digits,
                current.reader,
            )

            else -> current
        }
        is Action.SelectAccessibilityMode -> State.PreparingAccessibilityConfiguration(current.info, current.readerInfo, action.mode, current.reader)
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the reader to offer accessibility configurations after RequestAccessibilityMode.
     * Cancel and repeated mode selection are ignored here, and a gratuity request continues the
     * flow with the chosen mode applied.
     */
    private fun reduce(current: State.PreparingAccessibilityConfiguration, action: Action): State = when (action) {
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is TransactionReaderStates.SelectingAccessibilityMode -> {
                // The reader's mode and configurations are stored for the user to choose from.
                State.AccessibilityConfiguration(current.info, current.readerInfo, readerState.mode, readerState.configs, current.reader)
            }
            is TransactionReaderStates.Preparing -> if (readerState.stats.cardPresenceState.isCardPresented) {
                // A card presented meanwhile skips configuration.
                State.CardPresented(current.info, current.readerInfo, readerState.stats.toCardEntryMode(), current.reader)
            } else if (readerState.transaction !== current.info) { // info changed?
                // Modes are read from the reader again here, not carried over.
                State.PresentCard(readerState.transaction, current.readerInfo, current.reader.availableAccessibilityModes, current.reader)
            } else {
                // Otherwise keep waiting for the configurations.
                current
            }
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            is TransactionReaderStates.RequestingGratuity -> State.WaitingForGratuity(
                current.info.mutate(current.accessibilityMode, HighContrastModeType.HighContrastWhiteOnBlue), // Set HCMode to White on Blue per default
                current.readerInfo,
                readerState.requestType,
                readerState.maxPercentage,
                readerState.allowCents,
                current.reader,
                current.reader.availableAccessibilityModes,
            )
            else -> current
        }
        is Action.SelectAccessibilityMode -> current
        is Action.Cancel -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The user chooses a configuration or cancels. Cancel leaves the whole transaction, while
     * CancelAccessibilityConfiguration returns to the card flow through
     * CancelingAccessibilityMode.
     */
    private fun reduce(current: State.AccessibilityConfiguration, action: Action): State = when (action) {
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            else -> current
        }
        is Action.SelectAccessibilityMode -> current
        is Action.ConfigureAccessibilityMode -> State.ConfiguringAccessibilityMode(current.info, current.readerInfo, current.accessibilityMode, action.configuration, current.reader)
        is Action.CancelAccessibilityConfiguration -> State.CancelingAccessibilityMode(current.info, current.readerInfo, current.reader)
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * mutate has sent the configuration. TransactionStarted returns to Preparing without a second
     * Start, with the mode and contrast setting stored in the info.
     */
    private fun reduce(current: State.ConfiguringAccessibilityMode, action: Action): State = when (action) {
        is Action.NotInitialized -> current
        is Action.AvailableReaders -> current
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is TransactionReaderStates.TransactionStarted -> State.Preparing(
                info = when (current.accessibilityMode) {
                    // High contrast uses the configuration the user picked, cast to
                    // HighContrastModeType; a configuration of another type fails the cast here.
                    AccessibilityModeType.HighContrast -> current.info.mutate(current.accessibilityMode, current.accessibilityConfiguration as HighContrastModeType)
                    // The when has no else, so these two branches cover every accessibility mode.
                    AccessibilityModeType.Speech -> current.info.mutate(current.accessibilityMode, HighContrastModeType.HighContrastWhiteOnBlue) // Set HC mode to white on blue per default
                }.maybeRequestGratuity(current.readerInfo.model), readerInfo = current.readerInfo, reader = current.reader
            )
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            else -> current
        }
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * mutate has sent the cancel. TransactionStarted returns to Preparing with the info unchanged
     * except for a possible gratuity request.
     */
    private fun reduce(current: State.CancelingAccessibilityMode, action: Action): State = when (action) {
        is Action.NotInitialized -> current
        is Action.AvailableReaders -> current
        is Action.UpdateReaderState -> when (action.state) {
            is ReaderState.Disconnected -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is TransactionReaderStates.TransactionStarted -> State.Preparing(current.info.maybeRequestGratuity(current.readerInfo.model), readerInfo = current.readerInfo, reader = current.reader)
            else -> current
        }
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * A card is in the reader. Disconnect restarts the search rather than the reservation, and the
     * reader then leads on to app selection, PIN or authorization.
     */
    private fun reduce(current: State.CardPresented, action: Action): State = when (action) {
        is Action.AvailableReaders -> current
        is Action.NotInitialized -> current
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.LoadingReaders(current.info, emptySet())
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is TransactionsInitializer.State.SelectExtApp -> State.PaymentAppList(current.info, current.readerInfo, current.cardEntryMode, readerState.apps, current.reader)
            is TransactionReaderStates.Preparing -> when {
                // A card that was removed returns to PresentCard.
                !readerState.stats.cardPresenceState.isCardPresented -> State.PresentCard(current.info, current.readerInfo, current.reader.availableAccessibilityModes, current.reader)
                // A card presented a new way, for example a swipe after a chip read, replaces the
                // entry mode.
                readerState.stats.toCardEntryMode() != current.cardEntryMode -> State.CardPresented(current.info, current.readerInfo, readerState.stats.toCardEntryMode(), current.reader)
                // A new info object from the reader replaces the stored one while the entry mode
                // stays.
                readerState.transaction !== current.info -> State.CardPresented(readerState.transaction, current.readerInfo, current.cardEntryMode, current.reader) // info changed?
                else -> current
            }

            is TransactionReaderStates.PinEntrance -> State.PinEntrance(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                readerState.configuration.pinByPassSupport == PinByPassSupported.Supported && current.cardEntryMode == CardEntryMode.Chip,
                readerState.digits,
                current.reader,
            )

            is TransactionReaderStates.Authorizing -> State.Authorizing(current.info, current.readerInfo, current.cardEntryMode, current.reader)
            is TransactionReaderStates.Validating -> State.Authorizing(current.info, current.readerInfo, current.cardEntryMode, current.reader)
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            else -> current
        }
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The card offers several payment apps, and the user picks one by index. An index outside apps
     * throws from the list access inside this reducer.
     */
    private fun reduce(current: State.PaymentAppList, action: Action): State = when (action) {
        is Action.AvailableReaders -> current
        is Action.NotInitialized -> current
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.LoadingReaders(current.info, emptySet())
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is TransactionsInitializer.State.SelectExtApp -> State.PaymentAppList(current.info, current.readerInfo, current.cardEntryMode, readerState.apps, current.reader)
            is TransactionReaderStates.Authorizing -> State.Authorizing(current.info, current.readerInfo, current.cardEntryMode, current.reader)
            is TransactionReaderStates.Validating -> State.Authorizing(current.info, current.readerInfo, current.cardEntryMode, current.reader)
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())

            else -> current
        }
        is Action.SelectPaymentsApp -> State.SelectingPaymentApp(current.info, current.readerInfo, current.cardEntryMode, current.apps[action.appIndex], current.reader)
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * mutate sends the chosen app id; Initialized returns to CardPresented for the next reader
     * step.
     */
    private fun reduce(current: State.SelectingPaymentApp, action: Action): State = when (action) {
        is Action.AvailableReaders -> current
        is Action.NotInitialized -> current
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected -> State.LoadingReaders(current.info, emptySet())
            is ReaderState.FallingInSleep -> State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)
            is ReaderState.Sleeping -> State.WakingUpReader(current.info, current.readerInfo, current.reader)
            is TransactionsInitializer.State.Initialized -> State.CardPresented(current.info, current.readerInfo, current.cardEntryMode, current.reader)
            is TransactionReaderStates.Authorizing -> State.Authorizing(current.info, current.readerInfo, current.cardEntryMode, current.reader)
            is TransactionReaderStates.Validating -> State.Authorizing(current.info, current.readerInfo, current.cardEntryMode, current.reader)
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())

            else -> current
        }
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * From PIN entry onward, losing the reader, including by sleep, fails the transaction with
     * ReaderDisconnected instead of going back to reservation. Each PinEntrance report from the
     * reader rebuilds the state with its digit count.
     */
    private fun reduce(current: State.PinEntrance, action: Action): State = when (action) {
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected,
            is ReaderState.FallingInSleep,
            is ReaderState.Sleeping -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.ReaderDisconnected(translations), current.readerOrNull())

            is TransactionReaderStates.Preparing -> State.Authorizing(readerState.transaction, current.readerInfo, current.cardEntryMode, current.reader)
            is TransactionReaderStates.PinEntrance -> State.PinEntrance(current.info, current.readerInfo, current.cardEntryMode, current.canSkipPin, readerState.digits, current.reader)
            is TransactionReaderStates.WrongPin -> State.WrongPinEntered(current.info, current.readerInfo, current.cardEntryMode, readerState.lastAttempt, current.canSkipPin, current.reader)
            is TransactionReaderStates.Authorizing -> State.Authorizing(readerState.transaction, current.readerInfo, current.cardEntryMode, current.reader)
            is TransactionReaderStates.Validating -> State.Authorizing(readerState.transaction, current.readerInfo, current.cardEntryMode, current.reader)
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())

            else -> current
        }
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * A wrong PIN keeps canSkipPin and the entry mode, and the next PinEntrance report from the
     * reader resumes entry.
     */
    private fun reduce(current: State.WrongPinEntered, action: Action): State = when (action) {
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected,
            is ReaderState.FallingInSleep,
            is ReaderState.Sleeping -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.ReaderDisconnected(translations), current.readerOrNull())

            is TransactionReaderStates.PinEntrance -> State.PinEntrance(current.info, current.readerInfo, current.cardEntryMode, current.canSkipPin, readerState.digits, current.reader)
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())

            else -> current
        }
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Cancel is ignored while authorizing. RemoveCard is entered only for an inserted card, and
     * ApprovedMessage and Completing both use the reader's payload for the result.
     */
    private fun reduce(current: State.Authorizing, action: Action): State = when (action) {
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected,
            is ReaderState.FallingInSleep,
            is ReaderState.Sleeping -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.ReaderDisconnected(translations), current.readerOrNull())

            is TransactionReaderStates.Preparing -> when {
                // A reader back in Preparing restarts card presentation with the reader's
                // transaction.
                readerState.stats.cardPresenceState.isCardPresented -> State.CardPresented(readerState.transaction, current.readerInfo, readerState.stats.toCardEntryMode(), current.reader)
                else -> State.PresentCard(readerState.transaction, current.readerInfo, current.reader.availableAccessibilityModes, current.reader)
            }

            is TransactionReaderStates.PinEntrance -> State.PinEntrance(current.info, current.readerInfo, current.cardEntryMode, false, readerState.digits, current.reader)
            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            is TransactionReaderStates.SignatureRequired -> State.RequireSignature(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                CardInfo(readerState.payload.cardHolderName, readerState.payload.cardLastDigits, readerState.payload.cardType),
                readerState.merchantInfo,
                current.reader,
            )

            is TransactionReaderStates.RemoveCard -> if (readerState.stats.cardPresenceState == CardPresenceState.CardInserted) State.RemoveCard(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                readerState.payload,
                current.reader,
            ) else current

            is TransactionReaderStates.ApprovedMessage -> State.Approved(current.info, current.readerInfo, current.cardEntryMode, readerState.payload.toResult(), readerState.payload, current.reader)
            is TransactionReaderStates.Completing -> State.Completed(current.info, current.readerInfo, current.cardEntryMode, readerState.payload.toResult(), readerState.payload, current.reader)

            else -> current
        }
        is Action.Cancel -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the customer signature; UploadSignature moves on, and mutate sends it once on
     * entry to UploadingSignature.
     */
    private fun reduce(current: State.RequireSignature, action: Action): State = when (action) {
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected,
            is ReaderState.FallingInSleep,
            is ReaderState.Sleeping -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.ReaderDisconnected(translations), current.readerOrNull())

            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())

            else -> current
        }
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.UploadSignature -> State.UploadingSignature(current.info, current.readerInfo, current.cardEntryMode, action.signature, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The signature was sent. Cancel is ignored, and the reader's result leads to Approved,
     * RemoveCard or Completed as in Authorizing.
     */
    private fun reduce(current: State.UploadingSignature, action: Action): State = when (action) {
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Disconnected,
            is ReaderState.FallingInSleep,
            is ReaderState.Sleeping -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.ReaderDisconnected(translations), current.readerOrNull())

            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            is TransactionReaderStates.ApprovedMessage -> State.Approved(current.info, current.readerInfo, current.cardEntryMode, readerState.payload.toResult(), readerState.payload, current.reader)
            is TransactionReaderStates.RemoveCard -> if (readerState.stats.cardPresenceState == CardPresenceState.CardInserted) State.RemoveCard(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                readerState.payload,
                current.reader,
            ) else current

            is TransactionReaderStates.Completing -> State.Completed(current.info, current.readerInfo, current.cardEntryMode, readerState.payload.toResult(), readerState.payload, current.reader)
            else -> current
        }
        is Action.Cancel -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The payment is approved. Sleep or disconnect completes with the stored payload, and
     * Completing also uses the stored payload, not the reader's.
     */
    private fun reduce(current: State.Approved, action: Action): State = when (action) {
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Sleeping,
            is ReaderState.FallingInSleep,
            is ReaderState.Disconnected -> State.Completed(current.info, current.readerInfo, current.cardEntryMode, current.payload.toResult(), current.payload, current.reader)

            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            is TransactionReaderStates.RemoveCard -> if (readerState.stats.cardPresenceState == CardPresenceState.CardInserted) State.RemoveCard(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                readerState.payload,
                current.reader,
            ) else current

            is TransactionReaderStates.Completing -> State.Completed(current.info, current.readerInfo, current.cardEntryMode, current.payload.toResult(), current.payload, current.reader)
            else -> current
        }
        is Action.Cancel -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the chip card to be taken out; both completion and reader loss finish the
     * transaction with the stored payload.
     */
    private fun reduce(current: State.RemoveCard, action: Action): State = when (action) {
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Sleeping,
            is ReaderState.FallingInSleep,
            is ReaderState.Disconnected -> State.Completed(current.info, current.readerInfo, current.cardEntryMode, current.payload.toResult(), current.payload, current.reader)

            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            is TransactionReaderStates.Completing -> State.Completed(current.info, current.readerInfo, current.cardEntryMode, current.payload.toResult(), current.payload, current.reader)
            else -> current
        }
        is Action.Cancel -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * mutate has sent Cancel to the reader. Losing the reader ends as CanceledByUser, and
     * Completing means the reader finished the payment anyway, so the state becomes Completed with
     * the entry mode taken from the reader's stats.
     */
    private fun reduce(current: State.Canceling, action: Action): State = when (action) {
        is Action.UpdateReaderState -> when (val readerState = action.state) {
            is ReaderState.Sleeping,
            is ReaderState.FallingInSleep,
            is ReaderState.Disconnected -> State.Failed(current.readerInfoOrNull(), current.info, TransactionFailureReason.CanceledByUser(translations), current.readerOrNull())

            is TransactionReaderStates.Declined -> State.Failed(current.readerInfoOrNull(), current.info, readerState.reason, current.readerOrNull())
            is TransactionReaderStates.Completing -> State.Completed(current.info, current.readerInfo, readerState.stats.toCardEntryMode(), readerState.payload.toResult(), readerState.payload, current.reader)
            else -> current
        }
        is Action.Cancel -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Terminal: reader, cancel, Bluetooth and direct-pair actions are ignored, and any other
     * action throws.
     */
    private fun reduce(current: State.Completed, action: Action): State = when (action) {
        is Action.UpdateReaderState -> current
        is Action.Cancel -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * CompleteFailedTransaction is the only way on; mutate then sends Complete to the reader when
     * the failure kept one.
     */
    private fun reduce(current: State.Failed, action: Action): State = when (action) {
        is Action.AvailableReaders -> current
        is Action.UpdateReaderState -> current
        is Action.SelectReader -> current
        is Action.Cancel -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        is Action.CompleteFailedTransaction -> State.CompletingFailedTransaction(current.readerInfo, current.info, current.reason, current.reader)
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Terminal after completing a failure. ReaderConnectionAvailable is not in the accepted list,
     * so it throws here.
     */
    private fun reduce(current: State.CompletingFailedTransaction, action: Action): State = when (action) {
        is Action.AvailableReaders -> current
        is Action.UpdateReaderState -> current
        is Action.SelectReader -> current
        is Action.Cancel -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        is Action.CompleteFailedTransaction -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Extends java.lang.AssertionError, so it is an Error and is not caught by handlers for
     * Exception.
     */
    class IllegalTransitionException(state: State, action: Action) :
        java.lang.AssertionError("Invalid action $action in state $state")

    companion object {
        /**
         * Added to clock.timeSinceBoot to set connection deadlines, in the same unit as
         * timeSinceBoot; ReservingReader, WaitingReaderConnected and ReaderRebooting use it.
         */
        private const val TIMEOUT = 20_000L
    }
}
