/*
 * Shares the on-reader message layout with PaymentFailedFragment and updates it for two states.
 * onPinEntrance shows the reader's picture, the prompt and the amount. onWrongPinEntered swaps in
 * the wrong-PIN message and adds the last-attempt warning only when it applies. Each state change
 * is also announced for accessibility, and the views are bound in onViewCreated before the base
 * class gets the view.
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
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency

/**
 * Asks the customer to enter the PIN on the reader, and says so when a PIN was wrong.
 */
internal class PinFragment : PaymentFragment() {

    /**
     * A no-argument factory, so the companion can be passed wherever a () -> PinFragment is
     * expected.
     */
    companion object Factory : () -> PinFragment {
        override fun invoke() = PinFragment()
    }

    /**
     * This view holds the reader's picture, not a status icon.
     */
    private lateinit var readerImage: ImageView
    private lateinit var title: TextView
    private lateinit var description: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.payment_fragment_onreader_message, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        readerImage = view.findViewById(R.id.payment_reader_message_icon)
        title = view.findViewById(R.id.payment_reader_message_title)
        description = view.findViewById(R.id.payment_reader_message_description)
        view.findViewById<View>(R.id.button_cancel).apply {
            isVisible = true
            // This button only cancels; unlike the failed screen, it sends no completion intent.
            setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.Cancel) }
        }
        // Called after binding, because both state callbacks write to the lateinit views.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onPinEntrance(state: PaymentViewModel.State.PinEntrance) {
        // The picture follows the reader's model and color, so each kind of reader shows its own
        // image.
        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)
        title.setText(R.string.crui_enter_pin)
        // The amount is in minor units: for example, 1250 in EUR becomes a 12.50 euro text in the
        // device's locale.
        description.text = formatCurrency(state.info.currency, state.info.amount)
        description.isVisible = true
        announceText(requireContext().getAccessibilityManager(), getString(R.string.crui_enter_pin))
    }

    override fun onWrongPinEntered(state: PaymentViewModel.State.WrongPinEntered) {
        title.setText(R.string.payment_touch_wrong_pin)
        // On any attempt but the last, this hides the description, so the amount from
        // onPinEntrance disappears. A later onPinEntrance makes it visible again.
        description.isVisible = state.lastAttempt
        if (state.lastAttempt) description.setText(R.string.payment_touch_wrong_pin_last_attempt)
        // Reads the title back, so the announcement is exactly the wrong-PIN text just set.
        announceText(requireContext().getAccessibilityManager(), title.text.toString())
    }
}
