package com.torlatro.sdk.feature.cardreader.ui.refunds

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.torlatro.sdk.commons.util.DevMode
import com.torlatro.sdk.core.error.TorlatroThrowable
import com.torlatro.sdk.feature.cardreader.models.refunds.PaymentRefundsViewModel
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundInfo
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.devmode.refund.DevModeCardRefundActivity
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency
import com.torlatro.sdk.feature.cardreader.ui.util.getDingbatForCardType
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroFragment
import java.text.DateFormat
import java.util.Currency
import java.util.Date

/**
 * Confirmation screen for a CardAction.CardRefund. Its UI follows PaymentRefundsViewModel states,
 * and every outcome ends the flow through sdkViewModel.finish.
 */
internal class RefundsActivity : TorlatroFragment() {

    private val viewModel: RefundsViewModel by activityViewModels()

    private val action: CardAction.CardRefund by lazy {
        // This is resolved lazily on first use. Any other action type throws
        // IllegalArgumentException.
        sdkViewModel.action as? CardAction.CardRefund ?: throw IllegalArgumentException(
            "The Action must be of type CardRefund"
        )
    }
    private val feature: CardReaderFeature by lazy {
        @Suppress("TooGenericExceptionCaught")
        try {
            // A TorlatroThrowable raised while reading the feature is rethrown as
            // IllegalArgumentException.
            sdkViewModel.feature as CardReaderFeature
        } catch (e: TorlatroThrowable) {
            throw IllegalArgumentException(
                "The feature can't be found"
            )
        }
    }

    private val observer = Observer<PaymentRefundsViewModel.State> {
        when (it) {
            is PaymentRefundsViewModel.State.WaitingConfirmation -> onWaitingConfirmation(it.refundInfo)
            is PaymentRefundsViewModel.State.Refunding -> onRefunding()
            is PaymentRefundsViewModel.State.Failed -> onFailed(it)
            is PaymentRefundsViewModel.State.RetrievePaymentFailed -> onRetrievePaymentFailed(it)
            is PaymentRefundsViewModel.State.Completed -> onCompleted(it)
            else -> {}
        }

        // Back is blocked only while Refunding, so a refund in flight cannot be abandoned. Every
        // other state re-enables it. Before the first state arrives the flag stays false and back
        // is ignored.
        isBackButtonEnabled = it !is PaymentRefundsViewModel.State.Refunding
    }

    private fun onCompleted(state: PaymentRefundsViewModel.State.Completed) {
        Log.d("####", "Refund succeeded -> $state")
        Log.d("####", "Refund succeeded -> ${state.payload}")
        Log.d("####", "Refund succeeded -> ${state.refundInfo}")
        sdkViewModel.finish(RefundResult.Completed(state.payload))
    }

    private fun onFailed(state: PaymentRefundsViewModel.State.Failed) {
        Log.d("####", "Error refund failed -> $state")
        Log.d("####", "Error refund failed -> ${state.reason}")
        Log.d("####", "Error refund failed -> ${state.refundInfo}")
        sdkViewModel.finish(RefundResult.Failed(state.reason))
    }

    private fun onFetching() {
        // Disable the "confirm refund" button until the refund is actually being fetched
        confirmRefundButton.setText(R.string.refunds_confirm_button_please_wait)
        confirmRefundButton.isEnabled = false
    }

    private fun onRefunding() {
        confirmRefundButton.setText(R.string.refunds_confirm_button_please_wait)
        confirmRefundButton.isEnabled = false
    }

    private fun onRetrievePaymentFailed(it: PaymentRefundsViewModel.State.RetrievePaymentFailed) {
        // Retrieval failures are mapped onto the matching RefundFailureReason, keeping the
        // description, so the caller only sees refund failures. The when has no else, so a new
        // retrieval reason will not compile until it is mapped here.
        val reason = when (val reason = it.reason) {
            is RetrieveCardPaymentFailureReason.NetworkError -> RefundFailureReason.NetworkError(reason.description)
            is RetrieveCardPaymentFailureReason.NotAuthorized -> RefundFailureReason.NotAuthorized(reason.description)
            is RetrieveCardPaymentFailureReason.NotFound -> RefundFailureReason.NotFound(reason.description)
            is RetrieveCardPaymentFailureReason.TechnicalError -> RefundFailureReason.TechnicalError(reason.description)
        }

        sdkViewModel.finish(RefundResult.Failed(reason))
    }

    private fun onWaitingConfirmation(refundInfo: RefundInfo) {

        // Tax amount and receipt number come from the action, not from refundInfo. They are null
        // unless the action is a CardReaderAction.Refund.
        prepareHeader(
            refundInfo.cardPayment.currency,
            refundInfo.amount,
            refundInfo.cardPayment.amount,
            taxAmount
        )
        prepareFooter(
            refundInfo.cardPayment.date,
            refundInfo.cardPayment.cardLastDigits,
            refundInfo.cardPayment.cardType,
            receiptNumber
        )

        // Enable the "confirm refund" button now
        confirmRefundButton.setText(R.string.refunds_confirm_button)
        // The button is enabled only while waiting for confirmation. Refunding disables it again,
        // which prevents a second confirm.
        confirmRefundButton.isEnabled = true
    }

    @SuppressLint("SetTextI18n")
    private fun prepareFetching() {
        // This placeholder stays until WaitingConfirmation arrives and prepareHeader replaces it.
        amountDescTextView.text = "Fetching transaction information"
    }

    private fun prepareFooter(date: Date?, cardLastDigits: String?, cardType: String?, receiptNumber: String?) {
        val theme = requireActivity().theme

        // Each footer row is hidden when its value is null, so a payment without a date, card or
        // receipt simply shows fewer rows.
        date?.run {
            // Format the date
            val formatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)

            // The actual date
            val icon = VectorDrawableCompat.create(resources, R.drawable.otto_icon_symbols_date_m, theme)
            val dateTitle = getString(R.string.refunds_date)
            val dateSubTitle = formatter.format(date)

            addInfoItem(dateInfoContainer, icon, null, dateTitle, dateSubTitle)
        } ?: run {
            dateInfoContainer.visibility = View.GONE
        }

        cardLastDigits?.let {
            // The payment card
            val icon = VectorDrawableCompat.create(resources, R.drawable.otto_icon_symbols_card_m, theme)

            // The payment card type
            val typeId = cardType.getDingbatForCardType()
            val start = VectorDrawableCompat.create(resources, typeId, theme)
            // The card type string becomes the brand icon's content description. A null card type
            // leaves the icon without one.
            val end = DrawableWithDescription(cardType, start)

            // The actual card and card type
            val cardTitle = getString(R.string.refunds_card)
            // The card number is masked with four bullets before the last digits, e.g. "1234"
            // becomes "•••• 1234".
            val cardSubTitle = "\u2022\u2022\u2022\u2022" + " " + cardLastDigits
            addInfoItem(cardInfoContainer, icon, end, cardTitle, cardSubTitle)
        } ?: run {
            cardInfoContainer.visibility = View.GONE
        }

        receiptNumber?.run {
            // The payment receipt
            val icon = VectorDrawableCompat.create(resources, R.drawable.otto_icon_symbols_receipt_m, theme)
            val title = getString(R.string.refunds_receipt_number)

            addInfoItem(receiptInfoContainer, icon, null, title, this)
        } ?: run {
            receiptInfoContainer.visibility = View.GONE
        }
    }

    private fun prepareHeader(currency: Currency, amount: Long, originalAmount: Long, taxAmount: Long?) {
        // Both amounts are formatted in the original payment's currency.
        val formattedAmount = formatCurrency(currency, amount)
        val formattedOriginalAmount = formatCurrency(currency, originalAmount)

        amountTextView.text = formattedAmount
        // The resource uses "%@" placeholders instead of Android format arguments, so values are
        // substituted as text. The result is parsed as HTML so the <b> tags render the amounts in
        // bold.
        amountDescTextView.text = getString(R.string.refunds_amount_description)
            .replaceFirst("%@", "<b>$formattedAmount</b>")
            .replaceFirst("%@", "<b>$formattedOriginalAmount</b>")
            .run { HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT) }

        // The tax label and its amount are shown or hidden together.
        taxAmount?.also {
            taxAmountTextView.text = formatCurrency(currency, it)
            taxAmountTextView.visibility = View.VISIBLE
            taxDescTextView.visibility = View.VISIBLE
        } ?: run {
            taxAmountTextView.visibility = View.GONE
            taxDescTextView.visibility = View.GONE
        }
    }

    private fun addInfoItem(
        itemView: View,
        leftIcon: Drawable?,
        rightIcon: DrawableWithDescription?,
        text: String,
        content: String
    ) {
        val startIcon = itemView.findViewById<ImageView>(R.id.refunds_info_item_icon_start)
        val endIcon = itemView.findViewById<ImageView>(R.id.refunds_info_item_icon_end)
        val title = itemView.findViewById<TextView>(R.id.refunds_info_item_title)
        val description = itemView.findViewById<TextView>(R.id.refunds_info_item_content)

        // The container may have been set GONE by an earlier state with a null value, so it is
        // made visible again before filling.
        itemView.visibility = View.VISIBLE

        title.text = text
        description.text = content

        startIcon.setImageDrawable(leftIcon)

        endIcon.setImageDrawable(rightIcon?.icon)
        endIcon.contentDescription = rightIcon?.contentDescription
        // The end icon is only shown when a trailing drawable was supplied.
        endIcon.visibility = if (rightIcon == null) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Any other CardRefund action yields null here, which hides the receipt row.
     */
    private val receiptNumber: String?
        get() =  (action as? CardReaderAction.Refund)?.receiptNumber

    private val taxAmount: Long?
        get() =  (action as? CardReaderAction.Refund)?.taxAmount

    private lateinit var taxDescTextView: TextView
    private lateinit var taxAmountTextView: TextView
    private lateinit var amountTextView: TextView
    private lateinit var amountDescTextView: TextView
    private lateinit var confirmRefundButton: Button
    private lateinit var dateInfoContainer: View
    private lateinit var cardInfoContainer: View
    private lateinit var receiptInfoContainer: View

    private lateinit var toolbar: Toolbar

    // Controls UI behavior
    private var isBackButtonEnabled: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.refunds_activity, container, false)

    override fun onStart() {
        super.onStart()

        // The view model is activity-scoped and survives view recreation. It is started on every
        // onStart and paired with the Stop intent in onStop.
        viewModel.start(action, feature.refundsManager)
    }

    override fun onStop() {
        super.onStop()

        viewModel.viewIntent(PaymentRefundsViewModel.ViewIntent.Stop)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        taxDescTextView = view.findViewById(R.id.refunds_tax)
        taxAmountTextView = view.findViewById(R.id.refunds_tax_amount)
        amountTextView = view.findViewById(R.id.refunds_amount)
        amountDescTextView = view.findViewById(R.id.refunds_amount_description)
        confirmRefundButton = view.findViewById(R.id.refunds_button_confirm)
        dateInfoContainer = view.findViewById(R.id.refunds_info_container_date)
        cardInfoContainer = view.findViewById(R.id.refunds_info_container_card)
        receiptInfoContainer = view.findViewById(R.id.refunds_info_container_receipt)
        toolbar = view.findViewById(R.id.toolbar)


        // Prepare the header
        prepareFetching()

        // Disable the confirmation button until an appropriated state is sent
        confirmRefundButton.isEnabled = false

        confirmRefundButton.setOnClickListener {
            viewModel.viewIntent(PaymentRefundsViewModel.ViewIntent.Confirm())
        }

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // This runs after every lateinit view is bound, because a state can be delivered as soon
        // as the view lifecycle starts. Using viewLifecycleOwner stops delivery once the view is
        // destroyed.
        viewModel.state.observe(viewLifecycleOwner, observer)

        // Consumes the back press event and marks as processed, can't refund
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            onBackPressed()
        }
    }

    /**
     * The dispatcher callback and the toolbar both route here. The callback is always enabled, so
     * system back never pops on its own. While refunding the press is consumed and nothing
     * happens.
     */
    private fun onBackPressed() {
        if (isBackButtonEnabled) {
            sdkViewModel.finish()
        }
    }

    /**
     * Data class to hold drawable (Icons -> Images and Logos) with description
     */
    internal data class DrawableWithDescription(val contentDescription: String?, val icon: Drawable?)

    /**
     * Builds the intent that requests a refund
     */
    @Deprecated("IntentBuilder is deprecated")
    class IntentBuilder(private val context: Context) {

        // The required arguments
        private var cardPayment: CardPaymentPayload? = null
        private var reference: TransactionReference? = null
        private var refundAmount: Long? = null

        // The optional arguments
        private var taxAmount: Long? = null
        private var receiptNumber: String? = null
        /**
         * Int.MIN_VALUE is the value passed on when toolbarColor is never called.
         */
        private var verifyToolbarColor : Int = Int.MIN_VALUE

        /**
         * Sets the payment that will be refunded
         *
         * @param value the information about the payment that should be refunded.
         * @return the same builder instance.
         */
        fun cardPayment(value: CardPaymentPayload) = apply { cardPayment = value }

        /**
         * Sets the reference of the payment
         *
         * @param value the reference used to verify that the refund was accepted by backend
         * @return the same builder instance.
         */
        fun reference(value: TransactionReference) = apply { reference = value }

        /**
         * Sets the amount (minor currency units) that should be refunded. This amount may only be equal to, or smaller
         * than the captured amount.
         *
         * @param value the amount that should be refunded in the same currency as the original payment.
         * @return the same builder instance.
         */
        fun refundAmount(value: Long) = apply { refundAmount = value }

        /**
         * Sets the tax amount (minor currency units) contained in the total refund amount.
         *
         * @param value the optional tax amount that is contained in the total refund amount in the same currency as the original payment.
         * @return the same builder instance.
         */
        fun taxAmount(value: Long) = apply { taxAmount = value }

        /**
         * Sets the receipt number of the refund. Nil if there is no receipt number available — which is perfectly acceptable.
         *
         * @param 	value	the optional receipt number that should be displayed when confirming whether the refund should proceed.
         * @return  the same builder instance.
         */
        fun receiptNumber(value: String?) = apply { receiptNumber = value }

        /**
         *
         * @param value the toolbar color
         * @return the same builder instance.
         */
        fun toolbarColor(value: Int) = apply { this.verifyToolbarColor = value }

        /**
         * Returns the intent that can be used to trigger the refund
         *
         * @return the [Intent] that can be used to trigger the refund.
         */
        fun build(): Intent {

            // Check if the required data has been provided.
            val payment = this.cardPayment ?: throw IllegalArgumentException("Card payment must be specified")
            // Card payment and reference are required. build throws IllegalArgumentException if
            // either is missing.
            val ref = this.reference ?: throw IllegalArgumentException("Reference must be specified")

            val refundInfo = RefundInfo.Builder(payment).let {
                // When refundAmount was never set, the whole payment amount is refunded.
                it.reference(ref)
                    .amount(this.refundAmount ?: payment.amount)
                    .build()
            }

            return Intent(context, intentActivityClazz).also {
                it.putExtra(REQUEST_EXTRA_REFUND_INFO, refundInfo)
                // A long extra cannot be null, so -1L stands for "no tax amount". Readers of this
                // extra must treat -1 as absent.
                it.putExtra(REQUEST_EXTRA_TAX_AMOUNT, taxAmount ?: -1L)
                it.putExtra(REQUEST_EXTRA_RECEIPT_NUMBER, receiptNumber)
                it.putExtra(REQUEST_EXTRA_VERIFY_TOOLBAR_COLOR, verifyToolbarColor)

            }.run {

                ActionUtils.refund(
                    CardReaderAction.Refund(
                        refundReference = ref,
                        amount = refundInfo.amount,
                        paymentReferenceId = payment.referenceId,
                        receiptNumber = receiptNumber,
                        taxAmount = taxAmount
                    ),
                    context
                )
            }
        }

        /**
         * With DevMode enabled, the dev-mode refund screen is used instead of this one.
         */
        private val intentActivityClazz: Class<out TorlatroFragment>
            get() = if (DevMode.isEnabled)
                DevModeCardRefundActivity::class.java
            else
                RefundsActivity::class.java
    }

    companion object {

        /**
         * Request key to the information about the payment that should be refunded.
         */
        const val REQUEST_EXTRA_REFUND_INFO = "RefundsActivity::Request::CardPayment"

        /**
         * Request key to the tax amount contained in the total refund amount.
         */
        const val REQUEST_EXTRA_TAX_AMOUNT = "RefundsActivity::Request::TaxAmount"

        /**
         * Request key to the receipt number of the refund. Nil if there is no receipt number available — which is
         * perfectly acceptable.
         */
        const val REQUEST_EXTRA_RECEIPT_NUMBER = "RefundsActivity::Request::ReceiptNumber"

        /**
         * The toolbar color
         */
        const val REQUEST_EXTRA_VERIFY_TOOLBAR_COLOR = "RefundsActivity::Request::VerifyToolbarColor"
    }
}
