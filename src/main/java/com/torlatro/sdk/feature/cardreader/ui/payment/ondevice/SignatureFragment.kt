/*
 * Shows the on-device signature screen of a payment, where the customer draws on a SignatureView
 * while the amount, card and merchant name from the RequireSignature state are displayed. onCreate
 * holds back the enter transition, and onRequireSignature releases it once the views are filled.
 * onViewCreated must therefore bind the lateinit views before that state arrives. Next sends
 * UploadSignature with the drawn signature, the back arrow sends Cancel, and Clear wipes the pad
 * and reports an ErasedSignature event built from the last state.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.content.Context
import android.graphics.Shader
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State.RequireSignature
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.ViewIntent.Cancel
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.ViewIntent.UploadSignature
import com.torlatro.sdk.feature.cardreader.models.view.SignatureView
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter.Event.ErasedSignature
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency
import com.torlatro.sdk.feature.cardreader.ui.util.getDingbatForCardType
import java.util.concurrent.TimeUnit
import views.doNotAnnounceInAccessibility

class SignatureFragment: PaymentFragment() {
    /**
     * Reports the erased-signature event only after onRequireSignature has built one, so a clear
     * before that reports nothing. The trailing Unit fixes the lambda's type to () -> Unit
     * whatever report returns.
     */
    private val reportErasedSignatureEvent = {
        erasedSignatureEvent?.let {
            InternalDependencyHolder.instance.analyticsReporter.report(it)
        }

        Unit
    }

    /**
     * Rebuilt from the payment and reader info on each RequireSignature state; null until the
     * first one.
     */
    private var erasedSignatureEvent: ErasedSignature? = null

    private lateinit var signatureView: SignatureView
    private lateinit var cardLastDigitsTextView: TextView
    private lateinit var signatureAmountTextView: TextView
    private lateinit var signatureMerchantNameTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Waits up to one second for the first RequireSignature state; if it has not come by then,
        // the transition starts anyway.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.payment_fragment_signature, container, false)

    override fun onRequireSignature(state: RequireSignature) {
        signatureAmountTextView.text = formatCurrency(state.info.currency, state.info.amount)
        // The spoken text divides the amount by 100, so an amount of 1250 with currency EUR reads
        // as "12.5 EUR", not the formatted currency string.
        signatureAmountTextView.contentDescription = "${state.info.amount / 100.0} ${state.info.currency}"

        cardLastDigitsTextView.text = state.cardInfo.cardLastDigits
        cardLastDigitsTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            state.cardInfo.cardType.getDingbatForCardType(), 0, 0, 0
        )
        cardLastDigitsTextView.contentDescription = "${state.cardInfo.cardType}, ${state.cardInfo.cardLastDigits}"

        signatureMerchantNameTextView.text = state.merchantInfo.publicName

        erasedSignatureEvent = ErasedSignature(state.info, state.cardReaderInfo)

        // Releases the transition postponed in onCreate now that the amount, card and merchant are
        // shown.
        startPostponedEnterTransition()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        signatureView = view.findViewById(R.id.payment_signature_widget)
        cardLastDigitsTextView = view.findViewById(R.id.signature_card_last_four_digits)
        signatureAmountTextView = view.findViewById(R.id.payment_signature_amount)
        signatureMerchantNameTextView = view.findViewById(R.id.payment_signature_merchant_name)

        //Announce "Signature" title
        announceText(requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager, getString(R.string.speech_signature_header))

        // Clear
        val clearButton = view.findViewById<TextView>(R.id.payment_signature_clear)
        // Clearing both empties the pad and reports the analytics event, in that order.
        clearButton.setOnClickListener {
            signatureView.clear()
            reportErasedSignatureEvent()
        }
        clearButton.doNotAnnounceInAccessibility()

        // Back
        view.findViewById<ImageView>(R.id.payment_signature_arrow_back).setOnClickListener {
            viewIntent(Cancel)
        }

        // Next
        val nextButton = view.findViewById<Button>(R.id.payment_signature_next)
        nextButton.setOnClickListener {
            viewIntent(UploadSignature(signatureView.getSignature()))
        }

        // An empty pad disables Next, so an empty signature cannot be uploaded. It also makes
        // Clear invisible, which keeps its layout space.
        signatureView.setOnContentChangedListener { isEmpty ->
            nextButton.isEnabled = !isEmpty
            clearButton.isEnabled = !isEmpty
            clearButton.visibility = if (isEmpty) View.INVISIBLE else View.VISIBLE
        }

        // The !! throws if the vector pattern cannot be loaded; TileDrawable repeats the pattern
        // to fill the pad.
        val pattern =  VectorDrawableCompat.create(resources, R.drawable.payment_signature_background_pattern, null)!!
        signatureView.background = TileDrawable(pattern, Shader.TileMode.REPEAT)
    }

    /**
     * As a () -> SignatureFragment, the companion can be passed wherever a fragment factory
     * function is expected; each call returns a new instance.
     */
    companion object Factory: (() -> SignatureFragment) {
        override fun invoke(): SignatureFragment {
            return SignatureFragment()
        }
    }
}
