/*
 * Hosts a card payment inside a fragment. Every onStart sends a Start intent built from the
 * CardPayment action to the shared view model, and onStop sends Stop. Transaction states drive
 * navigate, which asks a fragment factory for the next page and swaps it into one container with
 * transitions, layering a contrast theme when the transaction info asks for one. Completed and
 * user-canceled states prepare a result and finish; other failures prepare a result and then
 * navigate. A second state stream shows or dismisses a cancel prompt whose buttons feed back into
 * the view model. A deprecated builder makes a charge Intent.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.Transition
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.ondevice.OnPhonePaymentsFragmentsProvider
import com.torlatro.sdk.feature.cardreader.ui.payment.onreader.OnReaderPaymentsFragmentsProvider
import com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity
import com.torlatro.sdk.feature.cardreader.ui.util.show
import com.torlatro.sdk.feature.tipping.ui.utils.obtainBoolean
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult

open class CardPaymentActivity : TorlatroFragment() {
    private var dialog: AlertDialog? = null

    /**
     * Last page shown: its tag is passed to the factory and compared to skip repeats, and its
     * exitTransition builds the outgoing animation.
     */
    private var lastPage: FragmentContainer? = null
    /**
     * Last applied contrast type, kept so the theme is only re-applied when the type changes.
     */
    private var highContrastMode: HighContrastModeType? = null

    /**
     * Resolved on first use; throws IllegalArgumentException if the SDK action is not a
     * CardPayment.
     */
    private val action: CardAction.CardPayment by lazy {
        sdkViewModel.action as? CardAction.CardPayment
            ?: throw IllegalArgumentException("The Action must be of type CardPayment")
    }
    private val viewModel: CardPaymentViewModel by activityViewModels()
    /**
     * Captured when a PIN entrance page is navigated to, and reported only if the user then
     * confirms cancelling.
     */
    private var clickedCancelPaymentEvent: InternalAnalyticsReporter.Event.ClickedCancelPaymentInPinEntrance? = null
    private val factory: PaymentsFragmentsFactory = PaymentsFragmentsFactory.create(
        listOf(
            OnReaderPaymentsFragmentsProvider(),
            OnPhonePaymentsFragmentsProvider()
        )
    )

    /**
     * Failed and Completed get dedicated handling; every other state is treated as a page to
     * navigate to.
     */
    private val transactionStateObserver: Observer<PaymentViewModel.State> =
        Observer { state: PaymentViewModel.State ->
            when (state) {
                is PaymentViewModel.State.Failed -> onFailed(state)
                is PaymentViewModel.State.Completed -> onCompleted(state)
                else -> navigate(state)
            }
        }

    private val promptStateObserver: Observer<CardPaymentViewModel.State> =
        Observer { state: CardPaymentViewModel.State ->
            when (state) {
                is CardPaymentViewModel.State.Finished -> sdkViewModel.finish()
                is CardPaymentViewModel.State.PromptVisible -> {
                    // The dialog is built once and reused while PromptVisible repeats; any
                    // non-prompt state dismisses it and clears the reference, so the next prompt
                    // builds a fresh one.
                    if (dialog == null) {
                        dialog = AlertDialog.Builder(
                            requireActivity(), R.style.ZalsaVel_Theme_Dialog
                        ).cancelPaymentPrompt(this::onPositiveButton, this::onNegativeButton
                        ).create()
                    }
                    dialog?.also { it.show(this) }
                }
                else -> {
                    dialog?.dismiss()
                    dialog = null
                }
            }
        }

    private val amount: Long
        get() = action.amount
    /**
     * Bit set sent with the Start intent: 4 when installments are enabled, 1 when tipping is
     * enabled. For example, both on gives 5 and neither gives 0.
     */
    private val features: Long
        get() {
            var features = 0L
            if (action.enableInstallments) features = features or 4L
            if (action.tippingConfiguration != null &&
                action.tippingConfiguration?.isTippingEnabled() == true
            ) {
                features = features or 1L
            }
            return features
        }
    private val processingMode: ProcessingMode
        get() = action.processingMode
    private val readerPaymentProperties: ReaderPaymentProperties
        get() = action.readerPaymentProperties
    private val reference: TransactionReference
        get() = action.reference
    private val tippingConfiguration: InternalTippingConfiguration?
        get() = action.tippingConfiguration

    /**
     * Only HighContrast and SpeechMode carry a contrast type; null or any other mode returns
     * without touching the theme.
     */
    private fun adjustTheme(accessibilityMode: AccessibilityMode?) {
        val type: HighContrastModeType = when (accessibilityMode) {
            is AccessibilityMode.HighContrast -> accessibilityMode.type
            is AccessibilityMode.SpeechMode -> accessibilityMode.type
            else -> return
        }
        if (highContrastMode != type) {
            highContrastMode = type
            applyTheme(type)
        }
    }

    private fun applyTheme(mode: HighContrastModeType) {
        // A type with no mapped style still refreshes the window colours from the current theme.
        val res = mode.toThemeRes()
        if (res != null) {
            requireActivity().theme.applyStyle(res, true)
        }
        applyThemeToWindow()
    }

    private fun applyThemeToWindow() {
        // Window colours are read from the activity theme, falling back to transparent when an
        // attribute is missing.
        requireActivity().window.statusBarColor = requireActivity().theme.obtainColor(
            android.R.attr.statusBarColor,
            Color.TRANSPARENT
        )
        requireActivity().window.decorView.setBackgroundColor(
            requireActivity().theme.obtainColor(android.R.attr.colorBackground, Color.TRANSPARENT)
        )
        // Here we set visibility of dark icons based on if color of status bar is light or dark
        val isLight = requireActivity().theme.obtainBoolean(android.R.attr.windowLightStatusBar, false)
        // Only the light-status-bar bit is set or cleared; the other system UI flags are kept. For
        // example, flags 0 with a light theme become SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.
        val flags = requireActivity().window.decorView.systemUiVisibility
        requireActivity().window.decorView.systemUiVisibility = if (isLight) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    private fun navigate(state: PaymentViewModel.State) {
        // Side effects run before page selection, so they happen even when the factory returns no
        // page or the same page is skipped.
        if (state is PaymentViewModel.State.PinEntrance) {
            clickedCancelPaymentEvent = InternalAnalyticsReporter.Event.ClickedCancelPaymentInPinEntrance(state.info)
        }
        if (state is PaymentViewModel.StateWithTransactionInfo) {
            adjustTheme(state.info.accessibilityMode)
        }
        // A null container means this state has no page of its own, and the current page stays.
        val next = factory.onCreateFragmentContainer(
            requireActivity(),
            lastPage?.tag,
            state
        )
            ?: return
        // skipIfAlreadyShown is false only for CardReadersActivity, so that page is replaced even
        // when it is current, while any other page matching the last tag is left as is.
        if (skipIfAlreadyShown(next.tag)) {
            if (lastPage?.tag == next.tag) {
                return
            }
        }
        val fragment: Fragment = next.factory.invoke()
        val activeFragment = childFragmentManager.findFragmentById(R.id.cardreader_root_container) as? PaymentFragment
        val exitTransition: Transition? = lastPage?.exitTransition?.let { it(next.tag) }
        // When an existing fragment plays an exit animation, the incoming enter transition is
        // delayed by the exit duration so the two run one after the other.
        if (exitTransition != null && activeFragment != null) {
            next.enterTransition?.let {
                it.setStartDelay(resources.getInteger(R.integer.payment_exit_animation_duration).toLong())
            }
        }
        fragment.enterTransition = next.enterTransition
        activeFragment?.exitTransition = exitTransition
        // The outgoing fragment may add to the new fragment's arguments before the swap; arguments
        // already on the new fragment are kept.
        val args: Bundle = fragment.arguments ?: Bundle()
        activeFragment?.prepareArguments(args)
        fragment.arguments = args
        activeFragment?.onDetaching()
        // Pages are never added to the back stack; back presses go through the dispatcher callback
        // instead.
        childFragmentManager.beginTransaction()
            .disallowAddToBackStack()
            .setReorderingAllowed(true)
            .replace(R.id.cardreader_root_container, fragment)
            .commit()
        // Recorded after commit, so the next navigate compares against the page just shown.
        lastPage = next
    }

    private fun onFailed(state: PaymentViewModel.State.Failed) {
        // A null connection type becomes an empty string in the result.
        val result: CardPaymentResult = state.reason.toPaymentResult(state.readerConnectionType.orEmpty())
        if (result is TorlatroResult) {
            sdkViewModel.prepareResult(result)
        }
        // A user cancel finishes straight away without showing a failure page.
        if (state.reason is TransactionFailureReason.CanceledByUser) {
            sdkViewModel.finish()
            return
        }
        navigate(state)
    }

    private fun onCompleted(state: PaymentViewModel.State.Completed) {
        sdkViewModel.prepareResult(CardPaymentResult.Completed(state.result, state.readerConnectionType.orEmpty()))
        // Finish delay: 2000 ms by default, 0 for a DatecsV3 chip read. The delay only applies
        // when the gratuity is a Value with a non-zero amount, e.g. a gratuity of 150 on another
        // reader finishes after 2000 ms; no gratuity or 0 finishes at once.
        var readResultDelay = 2000L
        if ((state.cardReaderInfo.model == ReaderModel.DatecsV3)
            && (state.cardEntryMode == CardEntryMode.Chip)
        ) {
            readResultDelay = 0L
        }
        if (((state.info.gratuity as? GratuityInfo.Value)?.amount
                ?: 0L) != 0L
        ) Handler(
            Looper.getMainLooper()
        ).postDelayed({ sdkViewModel.finish() }, readResultDelay)
        else sdkViewModel.finish()
    }

    internal fun onNegativeButton() {
        viewModel.intent(CardPaymentViewModel.ViewIntent.DismissTransactionCancel)
    }

    internal fun onPositiveButton() {
        // The analytics event is reported before the cancel is confirmed, using the PIN-entrance
        // info captured in navigate.
        reportClickedCancelPaymentInPinEntrance()
        viewModel.intent(CardPaymentViewModel.ViewIntent.ConfirmTransactionCancel)
    }

    private fun reportClickedCancelPaymentInPinEntrance() {
        clickedCancelPaymentEvent?.also {
            InternalDependencyHolder.instance.analyticsReporter.report(it)
        }
    }

    /**
     * The card readers page is shown again even when it is already the current page
     */
    private fun skipIfAlreadyShown(
        tag: Class<out Fragment>
    ): Boolean {
        return tag != CardReadersActivity::class.java
    }

    /**
     * Contrast types without a dedicated style map to null, and applyTheme then only refreshes
     * window colours.
     */
    private fun HighContrastModeType.toThemeRes(): Int? {
        return when (this) {
            HighContrastModeType.HighContrastWhiteOnBlack -> R.style.Theme_Contrast_1
            HighContrastModeType.HighContrastBlackOnYellow -> R.style.Theme_Contrast_2
            HighContrastModeType.HighContrastBlackOnWhite -> R.style.Theme_Contrast_3
            HighContrastModeType.HighContrastWhiteOnBlue -> R.style.Theme_Contrast_4
            else -> null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Resets the activity to the default contrast theme before inflating; adjustTheme later
        // layers a contrast style on top.
        requireActivity().setTheme(R.style.Theme_Contrast_Default)
        return inflater.inflate(R.layout.cardreader_payment_container, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only when the SDK is still initialized are active transactions cancelled and
        // transaction-state observers removed.
        if (TorlatroSDK.isInitialized) {
            viewModel.intent(PaymentViewModel.ViewIntent.CancelActiveTransactions)
            viewModel.transactionState.removeObservers(this)
        }
    }

    override fun onStart() {
        super.onStart()
        // Sent on every start, paired with Stop in onStop, so returning to the foreground restarts
        // the flow with the same action values.
        viewModel.intent(
            PaymentViewModel.ViewIntent.Start(
                amount,
                reference,
                tippingConfiguration,
                features,
                readerPaymentProperties,
                processingMode
            )
        )
    }

    override fun onStop() {
        super.onStop()
        viewModel.intent(PaymentViewModel.ViewIntent.Stop)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both observers follow the view lifecycle, so they stop receiving states once the view is
        // destroyed.
        viewModel.transactionState.observe(viewLifecycleOwner, transactionStateObserver)
        viewModel.state.observe(viewLifecycleOwner, promptStateObserver)
        // Back is intercepted and turned into a Cancel intent, which may lead to the confirmation
        // prompt rather than leaving at once.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            Log.d("#####", "In here?")
            viewModel.intent(CardPaymentViewModel.ViewIntent.Cancel)
        }
    }

    @Deprecated("This will be removed in a future version of the SDK.")
    class IntentBuilder(private val context: Context?) {
        /**
         * -1 makes build fail unless amount is set; 0 is accepted.
         */
        private var amount = -1L
        private var enableInstallments = true
        private var readerPaymentProperties: ReaderPaymentProperties =
            ReaderPaymentProperties.default()
        private var reference: TransactionReference? = null
        private var hasAlternatives: Boolean = false
        private var tippingConfiguration: InternalTippingConfiguration? = null

        fun amount(amount: Long): IntentBuilder {
            this.amount = amount
            return this
        }

        fun enableInstalments(enable: Boolean): IntentBuilder {
            enableInstallments = enable
            return this
        }

        /**
         * Has no effect.
         */
        @Deprecated("This has no effect.")
        fun enableLogin(
            @Suppress("unused")
            enable: Boolean
        ): IntentBuilder {
            return this
        }

        fun hasAlternatives(hasAlternatives: Boolean): IntentBuilder {
            this.hasAlternatives = hasAlternatives
            return this
        }

        fun reference(reference: TransactionReference?): IntentBuilder {
            this.reference = reference
            return this
        }

        fun setPaymentProperties(
            props: ReaderPaymentProperties
        ): IntentBuilder {
            readerPaymentProperties = props
            return this
        }

        fun setTippingConfiguration(config: InternalTippingConfiguration): IntentBuilder {
            tippingConfiguration = config
            return this
        }

        fun build(): Intent {
            if (amount < 0) {
                throw IllegalArgumentException("Invalid amount $amount")
            }
            // Throws IllegalArgumentException when no reference was set.
            val reference = requireNotNull(reference) {
                "Transaction reference must be specified"
            }
            // requireNotNull throws IllegalArgumentException if the builder was created with a
            // null context.
            return ActionUtils.charge(
                CardReaderAction.Payment(
                    reference,
                    amount,
                    tippingConfiguration,
                    enableInstallments,
                    hasAlternatives,
                    readerPaymentProperties
                ),
                requireNotNull(context)
            )
        }
    }
}

/**
 * Builds a yes/no cancel prompt. No runs its callback and then dismisses; Yes dismisses and then
 * runs its callback. It is not cancelable, so only the two buttons close it.
 */
fun AlertDialog.Builder.cancelPaymentPrompt(
    onPositive: () -> Unit,
    onNegative: () -> Unit
): AlertDialog.Builder = apply {
    setMessage(context.getString(com.torlatro.sdk.feature.cardreader.ui.R.string.cancel_purchase_text))
    setNegativeButton(context.getString(com.torlatro.sdk.feature.cardreader.ui.R.string.no)) { dialog, _ ->
        onNegative.invoke()
        dialog.dismiss()
    }
    setPositiveButton(context.getString(com.torlatro.sdk.feature.cardreader.ui.R.string.yes)) { dialog, _ ->
        dialog.dismiss()
        onPositive.invoke()
    }
    setCancelable(false)
}
