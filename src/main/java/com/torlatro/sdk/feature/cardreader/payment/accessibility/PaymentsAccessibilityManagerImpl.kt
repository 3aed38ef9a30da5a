/*
 * Turns the progress of card payments into accessibility output: a high-contrast mode or spoken
 * SSML prompts. Changes to the transaction list arrive through transactionsObserver, and changes
 * to a single transaction arrive through transactionObserver. Both become Actions, which action()
 * feeds to reduce, a state machine over Initial, Initializing, NotActive, Silence and Speaking.
 * The texts are built by toStep, getMessage and formatAmountText from the per-mode step maps.
 * Moving transactionObserver between transactions and calling the delegate both happen in mutate,
 * which compares the old and new state. No action arrives until inject registers
 * transactionsObserver.
 */
package com.torlatro.sdk.feature.cardreader.payment.accessibility

import android.annotation.SuppressLint
import android.content.Context
import android.icu.text.PluralRules
import androidx.annotation.StringRes
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.R
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager.Action
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager.State
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import java.util.Locale
import kotlin.math.pow

/**
 * Holds one State value for all transactions; context supplies string resources and plural-aware
 * formatting, and delegate receives the chosen mode and every prompt to speak.
 */
internal class PaymentsAccessibilityManagerImpl(
    private val context: Context,
    override val delegate: PaymentsAccessibilityDelegate,
    private val eventsLoop: EventsLoop
) : PaymentsAccessibilityManager {
    /**
     * Starts in Initial; mutate is handed in with it and receives the old and new State, so the
     * reducers only compute values and leave observer and delegate work to mutate.
     */
    private val state =
        MutableState.create<State>(State.Initial, this::mutate)

    /**
     * An Empty manager state is reported as two empty lists, so every reducer sees "no active
     * transactions" and moves to NotActive (or stays there), which lets mutate drop
     * transactionObserver from all transactions.
     */
    private val transactionsObserver =
        StateObserver<TransactionsManager.State> {
            when (it) {
                is TransactionsManager.State.Empty -> action(
                    Action.TransactionsChanged(
                        listOf(),
                        listOf()
                    )
                )
                is TransactionsManager.State.HasTransaction -> action(
                    Action.TransactionsChanged(
                        it.active,
                        it.finished
                    )
                )
            }
        }

    /**
     * One observer instance is shared by every observed transaction, so a TransactionChanged
     * action does not say which transaction it came from; the reducers pair it with the
     * transaction list they already hold.
     */
    private val transactionObserver =
        StateObserver<Transaction.State> {
            action(Action.TransactionChanged(it))
        }

    /**
     * Builds the SSML fragment that speaks a total, split into whole and minor units, each worded
     * with the plural form of the default locale. It returns null when the currency has no entry
     * in CURRENCY_FORMS or when a plural keyword has no resource, and callers then leave the
     * amount out. With a gratuity it instead fills the with-tip template with the total, the total
     * minus the tip, and the tip.
     */
    @SuppressLint("NewApi")
    @Suppress("ComplexMethod")
    private fun formatAmountText(info: TransactionInfo): CharSequence? {
        // With 2 fraction digits the scale is 100, so an amount of 1575 gives 15 whole units and
        // 75 minor units. With 0 fraction digits the scale is 1 and the minor part is always 0.
        val scale = 10.0.pow(info.currency.defaultFractionDigits).toInt()
        val baseTotal = info.amount / scale
        val centsTotal = info.amount % scale
        val baseText = StringBuilder()
        // The plural rules come from Locale.getDefault(), not from the context's configuration;
        // select returns a keyword such as "one" or "other", which keys the resource maps in
        // CURRENCY_FORMS.
        val plurals = PluralRules.forLocale(Locale.getDefault())
        // The pair's first map holds the whole-unit wording and its second map holds the
        // minor-unit wording, both keyed by plural keyword.
        val current = CURRENCY_FORMS[info.currency] ?: return null
        // A whole part of 0 adds nothing, so an amount of 75 at scale 100 is spoken only as minor
        // units, and an amount of 0 leaves baseText empty.
        if (baseTotal > 0) {
            @StringRes val stringResId =
                current.first[plurals.select(baseTotal.toDouble())] ?: return null
            // The whole part goes through delegate.formatNumber inside a cardinal say-as tag; the
            // minor part below is written in directly without that formatting.
            baseText.append(
                context.getString(
                    stringResId,
                    "<say-as interpret-as=\"cardinal\">${delegate.formatNumber(baseTotal)}</say-as>"
                )
            )
        }
        if (centsTotal > 0) {
            @StringRes val stringResId =
                current.second[plurals.select(centsTotal.toDouble())] ?: return null
            // The separating space is added even when there was no whole part, so the text can
            // start with a space.
            baseText.append(" ")
            baseText.append(
                context.getString(
                    stringResId,
                    "<say-as interpret-as=\"cardinal\">$centsTotal</say-as>"
                )
            )
        }

        // baseTip collects the amount without the gratuity and centsTip collects the gratuity
        // itself; they become the second and third arguments of the with-tip string.
        val baseTip = StringBuilder()
        val centsTip = StringBuilder()
        // Only a Value gratuity above zero takes this path; any other gratuity kind, or an amount
        // of 0, falls through to the plain total below.
        if (info.gratuity is GratuityInfo.Value && (info.gratuity as GratuityInfo.Value).amount > 0) {
            // This is the whole-unit part of the amount minus the gratuity, passed as the
            // second argument of speech_payment_total_amount_with_tip. Example with scale 100:
            // amount 1575 and gratuity 250 give 1325, so 13 here and 25 cents below.
            val tipTotal = (info.amount - (info.gratuity as GratuityInfo.Value).amount) / scale
            // A gratuity larger than the amount makes this difference negative, and Kotlin's %
            // keeps that sign, so both checks below fail and the second argument stays empty.
            val centsTipTotal =
                (info.amount - (info.gratuity as GratuityInfo.Value).amount) % scale

            if (tipTotal > 0) {
                @StringRes val stringResId =
                    current.first[plurals.select(tipTotal.toDouble())] ?: return null
                baseTip.append(
                    context.getString(
                        stringResId,
                        "<say-as interpret-as=\"cardinal\">${delegate.formatNumber(tipTotal)}</say-as>"
                    )
                )
            }
            // The cents come from the whole difference (1250 and 275 give 975, so 9 and 75).
            // Only a positive cent part is spoken.
            if (centsTipTotal > 0) {
                @StringRes val stringResId =
                    current.second[plurals.select(centsTipTotal.toDouble())] ?: return null
                baseTip.append(" ")
                baseTip.append(
                    context.getString(
                        stringResId,
                        "<say-as interpret-as=\"cardinal\">$centsTipTotal</say-as>"
                    )
                )
            }

            // The gratuity is split with the same scale: at scale 100, a gratuity of 250 gives 2
            // whole units and 50 minor units. The inner centsTipTotal hides the outer value of the
            // same name.
            with(info.gratuity as GratuityInfo.Value) {
                val baseTipTotal = amount / scale
                val centsTipTotal = amount % scale

                if (baseTipTotal > 0) {
                    @StringRes val stringResId =
                        current.first[plurals.select(baseTipTotal.toDouble())] ?: return null
                    centsTip.append(
                        context.getString(
                            stringResId,
                            "<say-as interpret-as=\"cardinal\">${delegate.formatNumber(baseTipTotal)}</say-as>"
                        )
                    )
                }
                if (centsTipTotal > 0) {
                    @StringRes val stringResId =
                        current.second[plurals.select(centsTipTotal.toDouble())] ?: return null
                    centsTip.append(
                        context.getString(
                            stringResId,
                            "<say-as interpret-as=\"cardinal\">$centsTipTotal</say-as>"
                        )
                    )
                }
            }

            // The first argument keeps the full amount, including the tip.
            return context.getString(
                R.string.speech_payment_total_amount_with_tip,
                baseText.toString(),
                baseTip.toString(),
                centsTip.toString()
            )
        }

        // Reached when there is no positive Value gratuity; only the total is passed.
        return context.getString(
            R.string.speech_payment_total_amount,
            baseText.toString()
        )
    }

    /**
     * Looks up the prompt for step in the given map and wraps it in a speak element. A null step,
     * or a step with no entry in the map, yields null, which toState turns into Silence. The
     * returned pair is the resource id widened to Long, used as the message id, and the SSML text.
     */
    @Suppress("ReturnCount")
    private fun getMessage(
        state: Transaction.State,
        step: PaymentsAccessibilityManager.Step?,
        messages: Map<PaymentsAccessibilityManager.Step, Int>
    ): Pair<Long, CharSequence>? {
        val messageId = messages[step] ?: return null
        // The resource is read first without arguments; only the tipping step replaces it below
        // with a formatted version.
        var resolvedString = context.getString(messageId)
        val speechMessage = StringBuilder()
        speechMessage.append("<speak>")
        // While waiting for a card, the spoken amount comes before the prompt, separated by a
        // space. If formatAmountText gives null, only the prompt is spoken.
        if (step == PaymentsAccessibilityManager.Step.WaitingForCard) {
            if (state is Transaction.State.PresentCard) {
                formatAmountText(state.info)?.let { text ->
                    speechMessage.append(text).append(" ")
                }
            }
        }
        // For percentage tipping, the amount fills the prompt's own format argument. If no amount
        // text can be built, the unformatted string read above is kept.
        if (step == PaymentsAccessibilityManager.Step.SelectPercentageTipping) {
            if (state is Transaction.State.WaitingForGratuity) {
                formatAmountText(state.info)?.let { text ->
                    resolvedString = context.getString(messageId, text)
                }
            }
        }
        speechMessage.append("$resolvedString</speak>")
        Log.get("PaymentsAccessibilityManager").d("Playing: $speechMessage")

        // The raw resource id doubles as the message id that Speaking carries to delegate.say.
        return messageId.toLong() to speechMessage
    }

    /**
     * Chooses the next state from a transaction's accessibility mode. NotRequested, Requested and
     * a null mode (from the Initial transaction state) all give NotActive with the same
     * transaction list. HighContrast and SpeechMode go through toState with their own mode type
     * and config.
     */
    private fun processTransactionChange(
        transactions: List<Transaction>,
        action: Action.TransactionChanged
    ): PaymentsAccessibilityManager.State =
        when (val it = toAccessibilityMode(action.state)) {
            is AccessibilityMode.NotRequested -> PaymentsAccessibilityManager.State.NotActive(
                transactions
            )
            is AccessibilityMode.Requested -> PaymentsAccessibilityManager.State.NotActive(
                transactions
            )
            null -> PaymentsAccessibilityManager.State.NotActive(transactions)
            is AccessibilityMode.HighContrast -> toState(
                toStep(action.state),
                transactions,
                AccessibilityModeType.HighContrast,
                it.type,
                action.state
            )
            is AccessibilityMode.SpeechMode -> toState(
                toStep(action.state),
                transactions,
                AccessibilityModeType.Speech,
                it.type,
                action.state
            )
        }

    /**
     * Chooses the message map for the mode and asks getMessage for a prompt. With no prompt the
     * result is Silence, which keeps the mode and config active; with a prompt the result is
     * Speaking, which also carries the message id and text.
     */
    private fun toState(
        step: PaymentsAccessibilityManager.Step?,
        transactions: List<Transaction>,
        mode: AccessibilityModeType,
        config: AccessibilityModeConfig,
        state: Transaction.State
    ): PaymentsAccessibilityManager.State =
        when (mode) {
            AccessibilityModeType.HighContrast -> HIGHCONTRAST_MODE_MESSAGES
            AccessibilityModeType.Speech -> SPEECH_MODE_MESSAGES
        }.let { stepMessages ->
            val message = getMessage(state, step, stepMessages)
            if (message == null) {
                PaymentsAccessibilityManager.State.Silence(
                    transactions,
                    mode,
                    config
                )
            } else {
                PaymentsAccessibilityManager.State.Speaking(
                    transactions,
                    mode,
                    config,
                    message.first,
                    message.second
                )
            }
        }

    /**
     * Before any transaction is known, a non-empty active list starts Initializing. An empty list
     * gives NotActive. A single-transaction change is ignored, since no transaction is observed
     * yet.
     */
    private fun reduce(
        current: PaymentsAccessibilityManager.State.Initial,
        action: Action
    ): PaymentsAccessibilityManager.State =
        when (action) {
            is Action.TransactionsChanged ->
                if (action.active.isNotEmpty()) {
                    PaymentsAccessibilityManager.State.Initializing(
                        action.active
                    )
                } else {
                    PaymentsAccessibilityManager.State.NotActive(
                        action.active
                    )
                }
            is Action.TransactionChanged ->
                current
        }

    /**
     * Stays in Initializing while the active list is non-empty; the first transaction change then
     * decides the mode through processTransactionChange.
     */
    private fun reduce(
        current: PaymentsAccessibilityManager.State.Initializing,
        action: Action
    ): PaymentsAccessibilityManager.State =
        when (action) {
            is Action.TransactionsChanged ->
                if (action.active.isNotEmpty()) {
                    PaymentsAccessibilityManager.State.Initializing(
                        action.active
                    )
                } else {
                    PaymentsAccessibilityManager.State.NotActive(
                        action.active
                    )
                }
            is Action.TransactionChanged ->
                processTransactionChange(current.transactions, action)
        }

    /**
     * Goes back to Initializing only when no transaction was held before. A change to a list that
     * was already non-empty stays NotActive, and the next transaction change can still activate a
     * mode through processTransactionChange.
     */
    private fun reduce(
        current: PaymentsAccessibilityManager.State.NotActive,
        action: Action
    ): PaymentsAccessibilityManager.State =
        when (action) {
            is Action.TransactionsChanged ->
                if (action.active.isNotEmpty() && current.transactions.isEmpty()) {
                    PaymentsAccessibilityManager.State.Initializing(
                        action.active
                    )
                } else {
                    PaymentsAccessibilityManager.State.NotActive(
                        action.active
                    )
                }
            is Action.TransactionChanged ->
                processTransactionChange(current.transactions, action)
        }

    /**
     * A list change keeps the current mode and config as long as some transaction is active. An
     * empty list ends the mode through NotActive, which makes mutate clear it on the delegate.
     */
    private fun reduce(
        current: PaymentsAccessibilityManager.State.Silence,
        action: Action
    ): PaymentsAccessibilityManager.State =
        when (action) {
            is Action.TransactionsChanged ->
                if (action.active.isNotEmpty()) {
                    PaymentsAccessibilityManager.State.Silence(
                        action.active,
                        current.mode,
                        current.config
                    )
                } else {
                    PaymentsAccessibilityManager.State.NotActive(
                        action.active
                    )
                }
            is Action.TransactionChanged ->
                processTransactionChange(
                    current.transactions,
                    action
                )
        }

    /**
     * A list change copies the current message id and text unchanged, so mutate finds an equal
     * message and does not speak it again.
     */
    private fun reduce(
        current: PaymentsAccessibilityManager.State.Speaking,
        action: Action
    ): PaymentsAccessibilityManager.State =
        when (action) {
            is Action.TransactionsChanged ->
                if (action.active.isNotEmpty()) {
                    PaymentsAccessibilityManager.State.Speaking(
                        action.active,
                        current.mode,
                        current.config,
                        current.messageId,
                        current.message
                    )
                } else {
                    PaymentsAccessibilityManager.State.NotActive(
                        action.active
                    )
                }
            is Action.TransactionChanged ->
                processTransactionChange(
                    current.transactions,
                    action
                )
        }

    /**
     * Dispatches to the reducer for the concrete current state. The when is exhaustive over the
     * five states, so adding a State subtype requires a branch here.
     */
    internal fun reduce(
        current: PaymentsAccessibilityManager.State,
        action: Action
    ): PaymentsAccessibilityManager.State =
        when (current) {
            is PaymentsAccessibilityManager.State.Initial ->
                reduce(
                    current,
                    action
                )
            is PaymentsAccessibilityManager.State.Initializing ->
                reduce(
                    current,
                    action
                )
            is PaymentsAccessibilityManager.State.NotActive ->
                reduce(
                    current,
                    action
                )
            is PaymentsAccessibilityManager.State.Silence ->
                reduce(
                    current,
                    action
                )
            is PaymentsAccessibilityManager.State.Speaking ->
                reduce(
                    current,
                    action
                )
        }

    /**
     * Runs the reducer inside state.update and logs each transition. The update's result becomes
     * the new state that mutate later receives.
     */
    private fun action(action: Action) {
        state.update { current ->
            val new = reduce(current, action)
            Log.get("PaymentsAccessibilityManager").d("State: $current -> $new: Action: $action")
            new
        }
    }

    /**
     * The only entry point that starts this manager: until transactionsObserver is registered here
     * with eventsLoop, no Action is produced.
     */
    override fun inject(transactions: TransactionsManager) {
        transactions.state.addObserver(transactionsObserver, eventsLoop)
    }

    /**
     * Runs the side effects of a state change. It first moves transactionObserver: it is removed
     * from transactions that left the list and added to transactions that joined it, found through
     * contains, so a transaction in both lists keeps its single registration. It then tells the
     * delegate about mode changes and new prompts.
     */
    internal fun mutate(old: State, new: State) {
        val from =
            when (old) {
                is PaymentsAccessibilityManager.State.Initial -> listOf()
                is PaymentsAccessibilityManager.State.Initializing -> old.transactions
                is PaymentsAccessibilityManager.State.NotActive -> old.transactions
                is PaymentsAccessibilityManager.State.Silence -> old.transactions
                is PaymentsAccessibilityManager.State.Speaking -> old.transactions
            }

        val to =
            when (new) {
                is PaymentsAccessibilityManager.State.Initial -> listOf()
                is PaymentsAccessibilityManager.State.Initializing -> new.transactions
                is PaymentsAccessibilityManager.State.NotActive -> new.transactions
                is PaymentsAccessibilityManager.State.Silence -> new.transactions
                is PaymentsAccessibilityManager.State.Speaking -> new.transactions
            }

        // Transactions are matched with contains, which relies on the equality defined by
        // Transaction.
        from.filterNot(to::contains).forEach {
            it.state.removeObserver(transactionObserver)
        }
        to.filterNot(from::contains).forEach {
            it.state.addObserver(transactionObserver, eventsLoop)
        }
        // Leaving Initializing, Silence or Speaking for NotActive clears the mode with two nulls.
        // Going from Initial to NotActive, or from NotActive to NotActive, calls nothing.
        if (new is PaymentsAccessibilityManager.State.NotActive && old !is PaymentsAccessibilityManager.State.NotActive && old !is PaymentsAccessibilityManager.State.Initial) {
            delegate.setAccessibilityMode(null, null)
        } else {
            when (new) {
                is PaymentsAccessibilityManager.State.Speaking -> {
                    // The mode is set only when entering from Initial, Initializing or NotActive.
                    // A switch between Speaking and Silence keeps the mode that is already set.
                    if (old !is PaymentsAccessibilityManager.State.Speaking && old !is PaymentsAccessibilityManager.State.Silence) {
                        delegate.setAccessibilityMode(new.mode, new.config)
                    }
                    // A repeated equal message from a previous Speaking state is not sent again;
                    // any other entry into Speaking speaks the message.
                    if (old is PaymentsAccessibilityManager.State.Speaking && old.message == new.message) {
                    } else {
                        delegate.say(new.messageId, new.message)
                    }
                }
                is PaymentsAccessibilityManager.State.Silence -> {
                    // Silence sets the mode only when activation starts from NotActive or
                    // Initializing, and it never calls say.
                    if (old is PaymentsAccessibilityManager.State.NotActive || old is PaymentsAccessibilityManager.State.Initializing) {
                        delegate.setAccessibilityMode(new.mode, new.config)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Reads the accessibility mode carried in each state's info; only the Initial transaction
     * state has no info, and it maps to null, which processTransactionChange treats like no mode.
     */
    internal fun toAccessibilityMode(state: Transaction.State): AccessibilityMode? =
        when (state) {
            Transaction.State.Initial -> null
            is Transaction.State.BluetoothDisabled -> state.info.accessibilityMode
            is Transaction.State.LoadingPaymentInfo -> state.info.accessibilityMode
            is Transaction.State.LoadingReaders -> state.info.accessibilityMode
            is Transaction.State.AccessibilityConfiguration -> state.info.accessibilityMode
            is Transaction.State.Approved -> state.info.accessibilityMode
            is Transaction.State.Authorizing -> state.info.accessibilityMode
            is Transaction.State.Canceling -> state.info.accessibilityMode
            is Transaction.State.CancelingAccessibilityMode -> state.info.accessibilityMode
            is Transaction.State.CardPresented -> state.info.accessibilityMode
            is Transaction.State.Completed -> state.info.accessibilityMode
            is Transaction.State.ConfiguringAccessibilityMode -> state.info.accessibilityMode
            is Transaction.State.Failed -> state.info.accessibilityMode
            is Transaction.State.Initializing -> state.info.accessibilityMode
            is Transaction.State.NoReaderAvailable -> state.info.accessibilityMode
            is Transaction.State.PaymentAppList -> state.info.accessibilityMode
            is Transaction.State.PinEntrance -> state.info.accessibilityMode
            is Transaction.State.Preparing -> state.info.accessibilityMode
            is Transaction.State.PreparingAccessibilityConfiguration -> state.info.accessibilityMode
            is Transaction.State.PresentCard -> state.info.accessibilityMode
            is Transaction.State.ReaderRebooting -> state.info.accessibilityMode
            is Transaction.State.ReaderUpdating -> state.info.accessibilityMode
            is Transaction.State.RemoveCard -> state.info.accessibilityMode
            is Transaction.State.RequireSignature -> state.info.accessibilityMode
            is Transaction.State.ReservingReader -> state.info.accessibilityMode
            is Transaction.State.SelectInstallment -> state.info.accessibilityMode
            is Transaction.State.SelectReader -> state.info.accessibilityMode
            is Transaction.State.SelectingGratuity -> state.info.accessibilityMode
            is Transaction.State.SelectingInstallment -> state.info.accessibilityMode
            is Transaction.State.SelectingPaymentApp -> state.info.accessibilityMode
            is Transaction.State.UpdateFailed -> state.info.accessibilityMode
            is Transaction.State.UploadingSignature -> state.info.accessibilityMode
            is Transaction.State.WaitingForGratuity -> state.info.accessibilityMode
            is Transaction.State.GratuityNotSupported -> state.info.accessibilityMode
            is Transaction.State.CancelingGratuity -> state.info.accessibilityMode
            is Transaction.State.WaitingReaderConnected -> state.info.accessibilityMode
            is Transaction.State.WaitingReaderTurnedOn -> state.info.accessibilityMode
            is Transaction.State.WakingUpReader -> state.info.accessibilityMode
            is Transaction.State.WrongGratuityValue -> state.info.accessibilityMode
            is Transaction.State.WrongPinEntered -> state.info.accessibilityMode
            is Transaction.State.CompletingFailedTransaction -> state.info.accessibilityMode
        }

    /**
     * Picks the prompt step for a transaction state. A null step means the state has nothing to
     * say, and getMessage then yields Silence. Non-null results are logged through the also block
     * at the end.
     */
    @Suppress("CyclomaticComplexMethod", "ComplexMethod")
    internal fun toStep(state: Transaction.State): PaymentsAccessibilityManager.Step? =
        when (state) {
            is Transaction.State.Initial -> null
            is Transaction.State.BluetoothDisabled -> null
            is Transaction.State.LoadingPaymentInfo -> null
            is Transaction.State.LoadingReaders -> null
            is Transaction.State.AccessibilityConfiguration -> null
            is Transaction.State.Approved ->
                if (state.cardEntryMode != CardEntryMode.Chip) {
                    // A gratuity that is not a Value counts as 0. Only a positive Value amount
                    // selects the with-tip approval, and only for entry modes other than Chip.
                    if ((((state.info.gratuity) as? GratuityInfo.Value)?.amount ?: 0) > 0) {
                        PaymentsAccessibilityManager.Step.ApprovedWithTip
                    } else {
                        PaymentsAccessibilityManager.Step.Approved
                    }
                } else {
                    null
                }
            is Transaction.State.Authorizing ->
                if (!state.info.isCanceled) {
                    PaymentsAccessibilityManager.Step.Authorizing
                } else {
                    null
                }
            is Transaction.State.Canceling -> null
            is Transaction.State.CancelingAccessibilityMode -> null
            is Transaction.State.CardPresented ->
                if (state.cardEntryMode == CardEntryMode.Contactless) {
                    PaymentsAccessibilityManager.Step.CardRead
                } else {
                    null
                }
            is Transaction.State.Completed -> null
            is Transaction.State.ConfiguringAccessibilityMode -> null
            is Transaction.State.Failed ->
                when (state.reason) {
                    is TransactionFailureReason.CanceledByBackend -> PaymentsAccessibilityManager.Step.Canceled
                    is TransactionFailureReason.CanceledByReader -> PaymentsAccessibilityManager.Step.Canceled
                    is TransactionFailureReason.CanceledByUser -> PaymentsAccessibilityManager.Step.Canceled
                    is TransactionFailureReason.PinEntranceCanceled -> PaymentsAccessibilityManager.Step.Canceled
                    is TransactionFailureReason.EmptyResponse -> PaymentsAccessibilityManager.Step.Canceled
                    is TransactionFailureReason.EmptyPayload -> PaymentsAccessibilityManager.Step.Canceled
                    is TransactionFailureReason.NetworkError -> PaymentsAccessibilityManager.Step.Canceled
                    is TransactionFailureReason.SignatureCanceled -> PaymentsAccessibilityManager.Step.Canceled
                    is TransactionFailureReason.SignatureTimeout -> PaymentsAccessibilityManager.Step.Canceled
                    is TransactionFailureReason.BackendError ->
                        if ((state.reason as TransactionFailureReason.BackendError).error == "USER_CANCEL") {
                            PaymentsAccessibilityManager.Step.Canceled
                        } else {
                            PaymentsAccessibilityManager.Step.Declined
                        }
                    else -> PaymentsAccessibilityManager.Step.Declined
                }
            is Transaction.State.Initializing -> null
            is Transaction.State.NoReaderAvailable -> null
            is Transaction.State.PaymentAppList -> PaymentsAccessibilityManager.Step.SelectApp
            is Transaction.State.PinEntrance -> null
            is Transaction.State.Preparing -> null
            is Transaction.State.PreparingAccessibilityConfiguration -> null
            is Transaction.State.PresentCard ->
                if (!state.info.isCanceled) {
                    // Every CardEntryStatus maps to a step, so an uncanceled PresentCard always
                    // speaks; ScaChallenge shares the PresentChip prompt.
                    when (state.info.cardEntryStatus) {
                        CardEntryStatus.None -> PaymentsAccessibilityManager.Step.WaitingForCard
                        CardEntryStatus.OnDeviceCVMRequired -> PaymentsAccessibilityManager.Step.ConfirmOnDevice
                        CardEntryStatus.PresentChip -> PaymentsAccessibilityManager.Step.PresentChip
                        CardEntryStatus.ScaChallenge -> PaymentsAccessibilityManager.Step.PresentChip
                        CardEntryStatus.TryAnotherCard -> PaymentsAccessibilityManager.Step.TryAnotherCard
                    }
                } else {
                    null
                }
            is Transaction.State.ReaderRebooting -> null
            is Transaction.State.ReaderUpdating -> null
            is Transaction.State.RemoveCard -> PaymentsAccessibilityManager.Step.RemoveCard
            is Transaction.State.RequireSignature ->
                if (state.cardEntryMode == CardEntryMode.Chip) {
                    PaymentsAccessibilityManager.Step.SignatureChip
                } else {
                    PaymentsAccessibilityManager.Step.SignatureNoChip
                }
            is Transaction.State.ReservingReader -> null
            is Transaction.State.SelectInstallment -> null
            is Transaction.State.SelectReader -> null
            is Transaction.State.SelectingGratuity -> null
            is Transaction.State.SelectingInstallment -> null
            is Transaction.State.SelectingPaymentApp -> null
            is Transaction.State.UpdateFailed -> null
            is Transaction.State.UploadingSignature -> null
            is Transaction.State.WaitingForGratuity ->
                PaymentsAccessibilityManager.Step.SelectPercentageTipping
            is Transaction.State.GratuityNotSupported -> null
            is Transaction.State.CancelingGratuity -> null
            is Transaction.State.WaitingReaderConnected -> null
            is Transaction.State.WaitingReaderTurnedOn -> null
            is Transaction.State.WakingUpReader -> null
            is Transaction.State.WrongGratuityValue -> null
            is Transaction.State.WrongPinEntered ->
                if (state.lastAttempt) {
                    PaymentsAccessibilityManager.Step.LastPinAttempt
                } else {
                    PaymentsAccessibilityManager.Step.WrongPin
                }
            is Transaction.State.CompletingFailedTransaction -> null
        }?.also {
            // Runs only for non-null steps, because of the safe call, so silent states are not
            // logged here.
            Log.get("PaymentsAccessibilityManager").d("State $state -> Step $it")
        }
}
