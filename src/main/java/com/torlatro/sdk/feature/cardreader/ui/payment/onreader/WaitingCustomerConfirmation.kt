/*
 * Shows the on-reader screen that waits for the customer to confirm. onCreate delays the enter
 * transition, and onCreateView inflates the layout. onViewCreated may move a guideline, then calls
 * the base class, then starts the transition.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.Guideline
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import java.util.concurrent.TimeUnit

class WaitingCustomerConfirmation : OnReaderPaymentFragment() {

    /**
     * The companion object is itself a no-argument function, so callers can keep it as a () ->
     * PaymentFragment and invoke it to get a new instance.
     */
    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment {
            return WaitingCustomerConfirmation()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The transition waits for startPostponedEnterTransition in onViewCreated, or starts
        // anyway after one second.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.payment_fragment_onreader_waiting_customer_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val setGuideline = fun() {
            // -1f marks that no percent was supplied; in that case the guideline keeps the
            // position set in the layout.
            val guideLinePercent: Float = getGuideLineStartPercentOrDefault(-1f)
            if (guideLinePercent != -1f) {
                val guidelineTop = view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom)
                guidelineTop.setGuidelinePercent(guideLinePercent)
            }
        }

        setGuideline()
        // The guideline is set before the base class runs, and the transition starts only after
        // both.
        super.onViewCreated(view, savedInstanceState)
        startPostponedEnterTransition()
    }
}
