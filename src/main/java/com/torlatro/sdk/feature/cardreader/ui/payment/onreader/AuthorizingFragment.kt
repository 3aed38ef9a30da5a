/*
 * Shows the on-reader screen while a payment is being authorized, with the amount, installments,
 * battery state and a status line. onCreate postpones the enter transition. onViewCreated binds
 * the views and applies high-contrast layout changes and an optional guideline position.
 * onAuthorizing and onCardPresented then fill the views through showAuthorizing and start the
 * postponed transition. Only onCardPresented also adjusts the terms footer and payment-method
 * icons by currency, and the lateinit views must be bound before either callback runs.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import formatting.CurrencyFormatter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.isGone
import androidx.core.view.isVisible

import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.view.ContrastSpinnerView
import com.torlatro.sdk.feature.tipping.ui.utils.applyTheme
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId

import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class AuthorizingFragment : OnReaderPaymentFragment() {

    private lateinit var root: ViewGroup
    private lateinit var spinnerView: ContrastSpinnerView
    private lateinit var statusText: TextView
    private lateinit var lowBatteryIcon: ImageView
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var installmentsOptionView: TextView
    private lateinit var termsFooter: TextView
    private lateinit var methodsIconHeader: ConstraintLayout
    private lateinit var methodsIconFooter: ConstraintLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.payment_fragment_onreader_authorizing, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        root = view.findViewById(R.id.payment_authorizing_root_view)
        spinnerView = view.findViewById(R.id.payment_authorizing_animation)
        viewAmount = view.findViewById(R.id.payment_authorizing_amount)
        installmentsOptionView = view.findViewById(R.id.payment_authorizing_installment_option)
        lowBatteryIcon = view.findViewById(R.id.payment_authorizing_reader_battery_status)
        statusText = view.findViewById(R.id.payment_authorizing_type_status)
        termsFooter = view.findViewById(R.id.payment_terms)
        methodsIconHeader = view.findViewById(R.id.payment_authorizing_methods_header)
        methodsIconFooter = view.findViewById(R.id.payment_authorizing_methods_footer)

        // In high contrast, both payment-method icon rows are hidden and the amount gets a larger
        // top margin.
        val isHighContrast = requireContext().theme.isHighContrast()
        val amountStyle = requireContext().theme.obtainResourceId(R.attr.payment_total_amount_style)
        // The style is applied only if the theme defines payment_total_amount_style.
        amountStyle?.let { viewAmount.applyTheme(isHighContrast, it) }

        if (isHighContrast) {
            methodsIconHeader.isGone = true
            methodsIconFooter.isGone = true
            adjustTotalAmountViewInHighContrastMode()
        }

        // -1 marks that no percentage was provided, so the guideline keeps its layout value unless
        // a real percentage comes back.
        this.getGuideLineStartPercentOrDefault(-1f).also { percentage ->
            if (percentage != -1f) {
                view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom).setGuidelinePercent(percentage)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The transition waits until a state callback has filled in the amount and status. After
        // one second it starts anyway.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    /**
     * Only USD changes anything. For other currencies the footer and icons keep whatever
     * onViewCreated left them as.
     */
    private fun adjustTermsAndPaymentMethods(currency: Currency) {
        when (currency.currencyCode) {
            "USD" -> {
                termsFooter.isVisible = true
                termsFooter.text = getString(R.string.payment_reader_footer_terms, getString(R.string.url_privacy_terms_us))
                // Follows onViewCreated: the header icons stay hidden in high contrast, and the
                // footer row is hidden for USD in either mode.
                methodsIconHeader.isVisible = !requireContext().theme.isHighContrast()
                methodsIconFooter.isGone = true
            }
        }
    }

    private fun adjustTotalAmountViewInHighContrastMode() {
        // Saved before applyTo, which replaces the view's layout params, so the original params
        // can be put back afterwards.
        val originalConstraintLayoutParams = viewAmount.layoutParams as ConstraintLayout.LayoutParams
        val constraintSet = ConstraintSet()
        // The cast requires the root view to be a ConstraintLayout, otherwise it throws
        // ClassCastException.
        constraintSet.clone(root as ConstraintLayout)
        val margin = requireContext().resources.getDimensionPixelSize(R.dimen.grid_3p5x)
        // Only the amount view's top margin is changed in the cloned constraints.
        constraintSet.setMargin(viewAmount.id, ConstraintSet.TOP, margin)
        constraintSet.applyTo(root as ConstraintLayout)
        // applyTo changes params on the view to sets ones resets margins so we have to reassign them
        viewAmount.layoutParams = originalConstraintLayoutParams
    }

    /**
     * Shared by both state callbacks, so both show the same battery icon, installments line and
     * amount. The amount is formatted in the transaction currency using the device's default
     * locale.
     */
    private fun showAuthorizing(info: TransactionInfo, cardReaderInfo: SelectedReaderInfo?) {
        lowBatteryIcon.setLowBatteryIcon(cardReaderInfo)
        installmentsOptionView.setInstallments(info, ::formatInstallments)
        viewAmount.setOttoAmount(
            CurrencyFormatter.Builder()
                .currency(info.currency)
                .locale(Locale.getDefault())
                .build()
                .format(info.amount),
        )
    }

    /**
     * Always shows the processing text, whatever the entry mode, and leaves the terms footer
     * untouched.
     */
    override fun onAuthorizing(state: PaymentViewModel.State.Authorizing) {
        showAuthorizing(state.info, state.cardReaderInfo)
        statusText.setText(R.string.processing_payment)
        startPostponedEnterTransition()
    }

    override fun onCardPresented(state: PaymentViewModel.State.CardPresented) {
        showAuthorizing(state.info, state.cardReaderInfo)

        // A contactless tap reports that the card was read, using a string from the readers core
        // module. Any other entry mode shows the processing text.
        if (state.cardEntryMode == CardEntryMode.Contactless) {
            statusText.setText(com.torlatro.sdk.feature.cardreader.readers.core.R.string.reader_display_card_read)
        } else {
            statusText.setText(R.string.processing_payment)
        }

        startPostponedEnterTransition()

        // Runs after the transition starts, so the footer and icons may change on a screen that is
        // already visible.
        adjustTermsAndPaymentMethods(state.info.currency)
    }

    /**
     * Lets the class be passed where a PaymentFragment creator is expected, and each call returns
     * a new instance.
     */
    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment = AuthorizingFragment()
    }
}
