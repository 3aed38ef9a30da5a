/*
 * Shows the "remove card" screen while the reader waits for the card to be taken out. The layout
 * is inflated and its icon looked up when the view is created. The animation is built and started
 * only when a WaitingCardRemoval state arrives, which also releases the enter transition that
 * onCreate postponed for up to one second.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.util.RepeatableAnimatedVectorDrawable
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import java.util.concurrent.TimeUnit

internal class RemoveCardFragment : OnReaderPaymentFragment() {

    private var animatable: RepeatableAnimatedVectorDrawable? = null
    private lateinit var iconView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = inflater.inflate(R.layout.payment_fragment_onreader_remove_card, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the animation tied to the icon view being destroyed.
        animatable?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        iconView = view.findViewById(R.id.payment_remove_card_icon)
    }

    override fun onWaitingCardRemoval(state: PaymentViewModel.State.WaitingCardRemoval) {
        // If the fragment has no context or the theme lacks the attribute, animatable stays null
        // and the icon shows without animation.
        val animResId = context?.theme?.obtainResourceId(R.attr.contrast_drawable_remove_card)
        animatable = animResId?.let { RepeatableAnimatedVectorDrawable(iconView, it) }
        animatable?.start()
        startPostponedEnterTransition()
    }

    /**
     * The companion works as a no-argument factory for new instances.
     */
    internal companion object Factory : () -> RemoveCardFragment {
        override fun invoke(): RemoveCardFragment = RemoveCardFragment()
    }
}
