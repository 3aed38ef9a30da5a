/*
 * Fills the shared on-reader message layout for a failed payment. onViewCreated binds the icon,
 * title and description, and turns the cancel button into a done button. onFailed later writes the
 * failure's reason into those views and announces it. The views are lateinit, so they must be
 * bound before any state callback arrives.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId

/**
 * Shows why the payment failed. Its button acknowledges the failure to the transaction and closes
 * the payment screen, whose result is the failure.
 */
internal open class PaymentFailedFragment : PaymentFragment() {

    /**
     * The companion is a no-argument factory, so it can be passed wherever a () ->
     * PaymentFailedFragment is expected.
     */
    companion object Factory : () -> PaymentFailedFragment {
        override fun invoke() = PaymentFailedFragment()
    }

    /**
     * Set in onViewCreated; reading any of these views earlier throws.
     */
    private lateinit var icon: ImageView
    private lateinit var title: TextView
    private lateinit var description: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.payment_fragment_onreader_message, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        icon = view.findViewById(R.id.payment_reader_message_icon)
        title = view.findViewById(R.id.payment_reader_message_title)
        description = view.findViewById(R.id.payment_reader_message_description)
        // The layout's cancel button is reused as the done button, so its label and visibility are
        // set here.
        view.findViewById<TextView>(R.id.button_cancel).apply {
            setText(R.string.crui_done)
            isVisible = true
            setOnClickListener {
                // Each tap sends Cancel first and CompleteFailedTransaction second.
                viewIntent(PaymentViewModel.ViewIntent.Cancel)
                viewIntent(PaymentViewModel.ViewIntent.CompleteFailedTransaction)
            }
        }
        // The icon is set only when the theme resolves contrast_drawable_failed; otherwise it
        // keeps whatever the layout gives it.
        requireContext().theme.obtainResourceId(R.attr.contrast_drawable_failed)?.let(icon::setImageResource)
        // This runs after the views are bound, so onFailed, which writes to them, never meets an
        // unset lateinit field.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onFailed(state: PaymentViewModel.State.Failed) {
        title.text = state.reason.title
        description.text = state.reason.description
        // An empty description hides its row instead of leaving a blank line.
        description.isVisible = state.reason.description.isNotEmpty()
        // Screen reader users hear the failure's title, the same text that is shown.
        announceText(requireContext().getAccessibilityManager(), state.reason.title)
    }
}
