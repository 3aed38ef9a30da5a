/*
 * Turns a reader's low-level state events and the transactions manager's state events into a
 * single CardReaderState. The constructor registers both observers on the events loop. Each event
 * becomes an Action, and action() applies it through state.update, which calls reduce. The reduce
 * handlers send commands to the reader, such as connect, disconnect or display prompts, as side
 * effects, and then return the next state. mutate is the state's change callback. On a
 * Disconnected that is not disabled it schedules a reconnect. On a disabled one it unregisters
 * both observers. It reports every transition.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.R
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.manager.CardReaderStateObserver.Action
import com.torlatro.sdk.feature.cardreader.readers.storage.ReadersStorage
import com.torlatro.sdk.feature.cardreader.readers.update.ReaderUpdateAnalyticsReporter
import com.torlatro.sdk.meta.Platform

import java.util.concurrent.TimeUnit

internal class CardReaderStateObserverImpl(
    tag: String,
    private val info: CardReaderInfo,
    override val reader: Reader,
    private val storage: ReadersStorage,
    private val translations: Translations,
    private val reporter: ReaderUpdateAnalyticsReporter,
    private val eventsLoop: EventsLoop,
    private val transactionsManager: TransactionsManager,
) : CardReaderStateObserver, StateObserver<ReaderState> {
    /**
     * Name of the pending reconnect job, built from the tag. mutate cancels and schedules the job
     * by this name.
     */
    private val reconnectTask = "reconnect-task-$tag"

    /**
     * The state starts as a Disconnected that is not disabled. mutate is passed in as the callback
     * for state changes.
     */
    override val state: MutableState<CardReaderState> = MutableState.create(
        CardReaderState.Disconnected(tag, info),
        this::mutate
    )

    /**
     * Sends transactions manager states into the same reducer, so hasActiveTransaction keeps up
     * with the manager whatever the reader is doing.
     */
    private val transactionsManagerObserver = object : StateObserver<TransactionsManager.State> {
        override fun onNext(state: TransactionsManager.State) {
            action(Action.TransactionsManagerStateChanged(state))
        }
    }

    /**
     * Both subscriptions deliver on eventsLoop, which is also the loop that runs the scheduled
     * reconnect.
     */
    init {
        reader.state.addObserver(this, eventsLoop)

        transactionsManager.state.addObserver(transactionsManagerObserver, eventsLoop)
    }

    override fun onNext(state: ReaderState) {
        action(Action.StateChanged(state))
    }

    /**
     * Every change, whether from either observer, a scheduled Reconnect or an outside caller, goes
     * through this reduce call.
     */
    override fun action(action: Action) {
        state.update { reduce(it, action) }
    }

    /**
     * Cancelling before scheduling leaves at most one pending reconnect under this name. For
     * example, two non-disabled Disconnected states within one second produce a single Reconnect,
     * one second after the second.
     */
    internal fun mutate(old: CardReaderState, state: CardReaderState) {
        if (state is CardReaderState.Disconnected) {
            if (state.disabled) {
                reader.state.removeObserver(this)
                transactionsManager.state.removeObserver(transactionsManagerObserver)
            } else {
                eventsLoop.cancel(reconnectTask)
                eventsLoop.schedule(reconnectTask, 1L, TimeUnit.SECONDS) {
                    action(Action.Reconnect)
                }
            }
        }
        // This runs for every state passed to mutate, including the final disabled one.
        reporter.report(old, state)
    }

    /**
     * A disabled Disconnected is terminal: every later action returns it unchanged, so nothing can
     * reconnect or re-enable the reader. Each Action subtype then goes to its own overload.
     */
    internal fun reduce(current: CardReaderState, action: Action): CardReaderState = when {
        current is CardReaderState.Disconnected && current.disabled -> current
        action is Action.StateChanged -> reduce(current, action)
        action is Action.Destroy -> reduce(current, action)
        action is Action.Reconnect -> reduce(current, action)
        action is Action.TransactionsManagerStateChanged -> reduce(current, action)
        else -> throw NoWhenBranchMatchedException()
    }

    /**
     * Tells the reader to disconnect and moves to the disabled state, which makes mutate remove
     * both observers.
     */
    private fun reduce(current: CardReaderState, destroy: Action.Destroy): CardReaderState {
        reader.command(ManagerReaderCommand.Disconnect)
        return CardReaderState.Disconnected(current.tag, current.info, hasActiveTransaction = current.hasActiveTransaction, disabled = true)
    }

    /**
     * A scheduled Reconnect only sends Connect if the reader is still Disconnected. If it is
     * Connected or Sleeping by then, the action does nothing. The state is not changed here; the
     * reader's later state events move it.
     */
    private fun reduce(current: CardReaderState, reconnect: Action.Reconnect): CardReaderState {
        if (current is CardReaderState.Disconnected){
            reader.command(ManagerReaderCommand.Connect)
        }
        return current
    }

    private fun reduce(current: CardReaderState, transactionReaderState: Action.TransactionsManagerStateChanged): CardReaderState {
        // A transaction counts as active only for HasTransaction with a non-empty active list.
        // HasTransaction with an empty list gives false.
        val hasActiveTransaction = transactionReaderState.state is TransactionsManager.State.HasTransaction && transactionReaderState.state.active.isNotEmpty()

        // Only the transaction flag changes. Connected keeps its battery, update and inTransaction
        // values, and Disconnected keeps its disabled flag.
        return when(current) {
            is CardReaderState.Connected -> CardReaderState.Connected(current.tag, current.info, hasActiveTransaction, current.batteryState, current.updateState, current.inTransaction, reader = reader)

            is CardReaderState.Disconnected -> CardReaderState.Disconnected(current.tag, current.info, hasActiveTransaction = hasActiveTransaction, disabled = current.disabled)
            is CardReaderState.Sleeping -> CardReaderState.Sleeping(current.tag, current.info, hasActiveTransaction = hasActiveTransaction)
        }
    }

    /**
     * Initial is treated like Disconnected. Reader states not listed leave the current state
     * unchanged. The first matching branch wins.
     */
    private fun reduce(current: CardReaderState, changed: Action.StateChanged): CardReaderState = when (val state = changed.state) {
        is ReaderState.Initial, is ReaderState.Disconnected -> onDisconnected(current)
        is ReaderState.Sleeping -> onSleeping(current)
        is ReaderState.Unknown -> onUnknown(current)
        is ReaderState.NotConfigured -> onNotConfigured(current, state)
        is ReaderState.Configuring -> onConfiguring(current, state)
        is ReaderState.Configured -> onConfigured(current, state)
        is ReaderState.Ready -> onReady(current, state)
        is ReaderState.WaitingForAmount -> onWaitingForAmount(current, state)
        is UpdateReaderStates.Started -> onUpdateStarted(current, state)
        is UpdateReaderStates.Failed -> onUpdateFailed(current, state)
        is UpdateReaderStates.Rebooting -> onUpdateReboot(current, state)
        is ReaderState.InTransaction -> onInTransaction(current, state)
        is ReaderState.Invalid -> onInvalid(current, state)
        else -> current
    }

    /**
     * Picks a display command in priority order: an update in progress shows the idle-mode message
     * with Hello; a presented card shows the card-ok message and waits for an amount; otherwise it
     * sets the ready state.
     */
    private fun onConfigured(current: CardReaderState, configured: ReaderState.Configured) = when {
        configured.stats.updateStatus is ReaderUpdateStatus.InProgress -> {
            translations.translate(Translations.LocaleSource.Account, R.string.reader_display_idle_mode).let { message ->
                reader.command(ManagerReaderCommand.SetUpdating(message, ReaderPrompt.Hello))
            }
        }
        configured.stats.cardPresenceState.isCardPresented -> {
            translations.translate(Translations.LocaleSource.Account, R.string.reader_display_card_ok).let { message ->
                reader.command(ManagerReaderCommand.SetWaitingAmount(message, ReaderPrompt.WaitingForAmount))
            }
        }

        else -> {
            translations.translate(Translations.LocaleSource.Account, R.string.reader_display_idle_mode).let { message ->
                reader.command(ManagerReaderCommand.SetReadyState(shouldShowIdle = shouldShowIdle(current), message = message, prompt = ReaderPrompt.Hello))
            }
        }
    }.run {
        // The current state must already be Connected, as onConfiguring makes it, or an
        // AssertionError is thrown. configuring and inTransaction are not passed, so they take the
        // constructor defaults.
        when (current) {
            is CardReaderState.Connected -> CardReaderState.Connected(
                current.tag,
                configured.info,
                current.hasActiveTransaction,
                current.batteryState,
                current.updateState,
                reader = reader
            )

            else -> throw AssertionError("Should never happen")
        }
    }

    /**
     * Configuring can arrive while Disconnected or Sleeping. In that case battery and update state
     * start as Unknown. Both branches set configuring.
     */
    private fun onConfiguring(current: CardReaderState, configuring: ReaderState.Configuring) = when (current) {
        is CardReaderState.Connected -> CardReaderState.Connected(
            current.tag,
            configuring.info,
            current.hasActiveTransaction,
            current.batteryState,
            current.updateState,
            configuring = true,
            reader = reader
        )

        else -> CardReaderState.Connected(
            current.tag,
            configuring.info,
            current.hasActiveTransaction,
            batteryState = ReaderBatteryState.Unknown,
            updateState = ReaderSoftwareUpdateState.Unknown,
            configuring = true,
            reader = reader
        )
    }

    /**
     * This Disconnected is not disabled, so mutate schedules a reconnect one second later. The
     * active-transaction flag is kept.
     */
    private fun onDisconnected(current: CardReaderState) =
        CardReaderState.Disconnected(current.tag, current.info, current.hasActiveTransaction)

    /**
     * A Completed transaction sends StopTransaction to the reader before the new state is built.
     */
    private fun onInTransaction(current: CardReaderState, transaction: ReaderState.InTransaction) = run {
        if (transaction is TransactionReaderStates.Completed) {
            reader.command(ManagerReaderCommand.StopTransaction)
        }

        // Battery comes from the transaction's stats. Any state other than Connected throws.
        when (current) {
            is CardReaderState.Connected -> CardReaderState.Connected(
                current.tag,
                transaction.info,
                current.hasActiveTransaction,
                transaction.stats.batteryState,
                current.updateState,
                inTransaction = true,
                reader = reader
            )

            else -> throw AssertionError("Should never happen")
        }
    }

    /**
     * Unlike a normal disconnect, Invalid disconnects the reader and disables it for good. No
     * reconnect is scheduled, and both observers are removed.
     */
    private fun onInvalid(current: CardReaderState, invalid: ReaderState.Invalid) =
        reader.command(ManagerReaderCommand.Disconnect).let {
            CardReaderState.Disconnected(current.tag, current.info, hasActiveTransaction = current.hasActiveTransaction, disabled = true)
        }

    /**
     * Saves the reported info under the tag in storage. The result of replace is discarded and the
     * state stays as it is.
     */
    private fun onNotConfigured(current: CardReaderState, configured: ReaderState.NotConfigured) =
        storage.replace(current.tag, configured.info).run { current }

    /**
     * A presented card switches the display to waiting for an amount. Whatever the current state,
     * the result is Connected with the update state set to UpToDate.
     */
    private fun onReady(current: CardReaderState, ready: ReaderState.Ready) = when {
        ready.stats.cardPresenceState.isCardPresented -> {
            translations.translate(Translations.LocaleSource.Account, R.string.reader_display_card_ok).let { message ->
                reader.command(ManagerReaderCommand.SetWaitingAmount(message, ReaderPrompt.WaitingForAmount))
            }
        }
        else -> Unit
    }.run {
        CardReaderState.Connected(
            current.tag,
            ready.info,
            current.hasActiveTransaction,
            ready.stats.batteryState,
            updateState = ReaderSoftwareUpdateState.UpToDate,
            reader = reader
        )
    }

    /**
     * Sleeping can be entered from any state. mutate only reschedules on Disconnected, so no
     * reconnect is queued here.
     */
    private fun onSleeping(current: CardReaderState) = when (current) {
        else -> CardReaderState.Sleeping(current.tag, current.info, current.hasActiveTransaction)
    }

    /**
     * Asks the reader for its info and leaves the state as it is. The answer arrives later as
     * another state event.
     */
    private fun onUnknown(current: CardReaderState) = current.also {
        reader.command(ManagerReaderCommand.GetInfo)
    }

    /**
     * Records the error together with the time since boot at which it was seen.
     */
    private fun onUpdateFailed(current: CardReaderState, failed: UpdateReaderStates.Failed) = CardReaderState.Connected(
        current.tag,
        failed.info,
        current.hasActiveTransaction,
        failed.stats.batteryState,
        ReaderSoftwareUpdateState.Failed(failed.error, Platform.clock.timeSinceBoot),
        reader = reader
    )

    /**
     * The reboot is stamped with the time since boot, like the other update states.
     */
    private fun onUpdateReboot(current: CardReaderState, rebooting: UpdateReaderStates.Rebooting) = CardReaderState.Connected(
        current.tag,
        rebooting.info,
        current.hasActiveTransaction,
        rebooting.stats.batteryState,
        ReaderSoftwareUpdateState.Rebooting(Platform.clock.timeSinceBoot),
        reader = reader
    )

    /**
     * A Started update must report an InProgress status. Any other status throws an
     * AssertionError.
     */
    private fun onUpdateStarted(current: CardReaderState, started: UpdateReaderStates.Started) = CardReaderState.Connected(
        current.tag,
        started.info,
        current.hasActiveTransaction,
        started.stats.batteryState,
        (started.stats.updateStatus as? ReaderUpdateStatus.InProgress)?.let { progress ->
            ReaderSoftwareUpdateState.InProgress(progress.progress, Platform.clock.timeSinceBoot)
        } ?: throw AssertionError(),
        reader = reader
    )

    /**
     * The counterpart of onReady: once the card is removed, the display goes back to the ready or
     * idle screen.
     */
    private fun onWaitingForAmount(current: CardReaderState, amount: ReaderState.WaitingForAmount) = when {
        !amount.stats.cardPresenceState.isCardPresented -> {
            translations.translate(Translations.LocaleSource.Account, R.string.reader_display_idle_mode).let { message ->
                reader.command(ManagerReaderCommand.SetReadyState(shouldShowIdle = shouldShowIdle(current), message = message, prompt = ReaderPrompt.Hello))
            }
        }
        else -> Unit
    }.run {
        CardReaderState.Connected(
            current.tag,
            amount.info,
            current.hasActiveTransaction,
            amount.stats.batteryState,
            updateState = ReaderSoftwareUpdateState.UpToDate,
            reader = reader
        )
    }

    // The idle screen is not shown on a Datecs V3 reader while a transaction is active.
    private fun shouldShowIdle(current: CardReaderState) = !current.hasActiveTransaction ||
            current.info.model != ReaderModel.DatecsV3
}
