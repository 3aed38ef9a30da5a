/*
 * Shows the authorising step of a card payment: the reader image, the amount, any instalment
 * option, and a spinning progress indicator. The enter transition is postponed, for at most one
 * second, until onAuthorizing has filled these views and started the spinner. The spinner is built
 * once per view in onViewCreated, and is stopped both when the base class reports detaching and
 * when the view is destroyed.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.commons.accessibility.disableAccessibilityForNestedViews
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrencyAsOttoAmount

import java.util.concurrent.TimeUnit

class ProcessingFragment : PaymentFragment() {

    companion object Factory : () -> ProcessingFragment {
        override fun invoke() = ProcessingFragment()
    }

    /**
     * Background code for this screen; PresentCardFragment maps 5 to payment_circle_processing
     * when it follows.
     */
    override fun currentReaderBackground(): Int = 5

    private lateinit var readerImage: ImageView
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var installmentsOptionView: TextView

    /**
     * Built in onViewCreated, so onAuthorizing, onDetaching and onDestroyView all rely on the view
     * having been created first.
     */
    private lateinit var progressDrawable: CircularProgressDrawable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The enter transition waits until onAuthorizing calls startPostponedEnterTransition, or
        // for one second at most.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.payment_fragment_processing, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        readerImage = view.findViewById(R.id.payment_processing_reader_image)
        // The amount component's nested views are taken out of accessibility handling.
        viewAmount = view.findViewById<OttoTotalAmountComponent>(R.id.payment_processing_amount).apply {
            disableAccessibilityForNestedViews()
        }

        installmentsOptionView = view.findViewById(R.id.payment_processing_installment_option)

        // Uses the same stroke and colour resources as the card-reading spinner on the
        // present-card screen.
        progressDrawable = CircularProgressDrawable(requireContext()).apply {
            setStrokeWidth(resources.getDimension(R.dimen.card_reading_progress_stroke))
            setColorSchemeColors(ResourcesCompat.getColor(resources, R.color.progressIndicator, null))
        }

        view.findViewById<ImageView>(R.id.payment_processing_progress)
            .setImageDrawable(progressDrawable)
    }

    /**
     * Fills the views from the state, starts the spinner, and then releases the postponed
     * transition so the screen enters fully populated.
     */
    override fun onAuthorizing(state: PaymentViewModel.State.Authorizing) {
        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)
        viewAmount.setOttoAmount(formatCurrencyAsOttoAmount(state.info.currency, state.info.amount))
        progressDrawable.start()
        // Formatted instalment text makes the row visible; a null result hides it with GONE, so it
        // takes no space in the layout.
        formatInstallments(
            state.info
        )?.also { formatInstallmentsOption ->
            installmentsOptionView.text = formatInstallmentsOption
            installmentsOptionView.visibility = View.VISIBLE
        }
            ?: run {
                installmentsOptionView.visibility = View.GONE
            }

        startPostponedEnterTransition()
    }

    /**
     * Stops the spinner when the base class reports that the fragment is detaching.
     */
    override fun onDetaching() {
        super.onDetaching()

        progressDrawable.stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        progressDrawable.stop()
    }
}
