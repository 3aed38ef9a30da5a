/*
 * Shows a message screen during on-reader payment: an icon, a title and an optional description,
 * plus a cancel button whose visibility depends on the state. Views are bound in onViewCreated.
 * After that, onPresentCard, onCardPresented and onWrongPinEntered change the content and the
 * cancel button for their state. onCreate postpones the enter transition by up to one second, and
 * the card callbacks release it once content is set.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import java.util.concurrent.TimeUnit

class OnReaderMessageFragment : OnReaderPaymentFragment() {

    private lateinit var messageIcon: ImageView
    private lateinit var messageTitle: TextView
    private lateinit var messageDescription: TextView
    private lateinit var cancelButton: View

    /**
     * Views are bound before super.onViewCreated, so the lateinit fields are already set while the
     * superclass call runs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        messageIcon = view.findViewById(R.id.payment_reader_message_icon)
        messageTitle = view.findViewById(R.id.payment_reader_message_title)
        messageDescription = view.findViewById(R.id.payment_reader_message_description)
        cancelButton = view.findViewById(R.id.button_cancel)

        // -1f means no override, and the guideline then keeps its layout percent.
        getGuideLineStartPercentOrDefault(-1f).takeIf { it != -1f }?.let {
            view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom)
                .setGuidelinePercent(it)
        }

        cancelButton.setOnClickListener { activity?.onBackPressed() }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.payment_fragment_onreader_message, container, false)

    override fun onCardPresented(state: State.CardPresented) {
        setUpView(state.info.cardEntryStatus)
        cancelButton.visibility = View.GONE
        startPostponedEnterTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onPresentCard(state: State.PresentCard) {
        setUpView(state.info.cardEntryStatus)
        // Cancel is offered only when the reader asks for a different card; every other status
        // hides it.
        cancelButton.visibility = if (state.info.cardEntryStatus == CardEntryStatus.TryAnotherCard) {
            View.VISIBLE
        } else {
            View.GONE
        }
        startPostponedEnterTransition()
    }

    override fun onWrongPinEntered(state: State.WrongPinEntered) {
        requireContext().theme.obtainResourceId(R.attr.contrast_drawable_failed)?.let {
            messageIcon.setImageResource(it)
        }
        messageTitle.setText(R.string.payment_touch_wrong_pin)
        // The description is shown only on the last allowed attempt, warning the customer.
        // Otherwise it is hidden so the layout collapses.
        if (state.lastAttempt) {
            messageDescription.setText(R.string.payment_touch_wrong_pin_last_attempt)
            messageDescription.visibility = View.VISIBLE
        } else {
            messageDescription.visibility = View.GONE
        }
        cancelButton.visibility = View.GONE
    }

    /**
     * Only TryAnotherCard replaces the icon and title, using the theme's warning drawable when it
     * resolves. Other statuses keep whatever the layout or an earlier call set.
     */
    private fun setUpView(entryStatus: CardEntryStatus) {
        if (entryStatus == CardEntryStatus.TryAnotherCard) {
            requireContext().theme.obtainResourceId(R.attr.contrast_drawable_warning)?.let {
                messageIcon.setImageResource(it)
            }
            messageTitle.setText(R.string.payment_touch_insert_or_use_different_card)
            messageDescription.visibility = View.GONE
        }
    }

    /**
     * The companion object acts as the fragment factory function, creating a new instance on each
     * call.
     */
    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment = OnReaderMessageFragment()
    }
}
