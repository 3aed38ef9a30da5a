/*
 * Shows the approval result. On Approved, it picks the thank-you or approved icon depending on
 * whether a positive tip was included, reading the icon from a theme attribute. High-contrast
 * themes get a static drawable. Other themes get an animation that starts after 400 ms. If a
 * WaitingCardRemoval state arrived first, the end of that animation switches the screen to a
 * remove-card prompt with a repeating animation. The enter transition waits for onApproved, for at
 * most one second.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.RepeatableAnimatedVectorDrawable
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import java.util.concurrent.TimeUnit
import views.setVisible

internal class TransactionApprovedFragment : PaymentFragment() {
    companion object Factory : () -> TransactionApprovedFragment {
        override fun invoke(): TransactionApprovedFragment = TransactionApprovedFragment()
    }

    private lateinit var icon: ImageView
    private lateinit var title: TextView
    private lateinit var subTitle: TextView
    private lateinit var rootView: ViewGroup
    private var transactionApprovedAnimation: AnimatedVectorDrawableCompat? = null
    /**
     * Set by onWaitingCardRemoval and read only when the approval animation ends. It is never
     * reset.
     */
    private var shouldShowRemoveCard: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.payment_fragment_transaction_approved, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootView = view.findViewById(R.id.payment_approved_transaction_root)
        icon = view.findViewById(R.id.payment_reader_approved_icon)
        title = view.findViewById(R.id.payment_reader_approved_title)
        subTitle = view.findViewById(R.id.payment_reader_thankyou_title)
    }

    override fun onDestroyView() {
        stopAnimations()
        super.onDestroyView()
    }

    override fun onDetaching() {
        super.onDetaching()
        stopAnimations()
    }

    override fun onWaitingCardRemoval(state: PaymentViewModel.State.WaitingCardRemoval) {
        // This only records the request. The prompt waits for the approval animation to end, so
        // the high-contrast path, which runs no animation, never reaches showRemoveCard.
        shouldShowRemoveCard = true
    }

    override fun onApproved(state: PaymentViewModel.State.Approved) {
        // With no context this returns before calling startPostponedEnterTransition, so the
        // one-second timeout releases the transition instead.
        val ctx = context ?: return
        // A GratuityInfo.Value with amount 250 gives true. A Value with amount 0, or any other
        // GratuityInfo, becomes 0 and gives false.
        val hasGratuity = ((state.info.gratuity as? GratuityInfo.Value)?.amount ?: 0L) > 0
        val attrResource = if (hasGratuity) R.attr.contrast_drawable_thankyou else R.attr.contrast_drawable_approved

        // Inside run, this is the resolved drawable id. If the attribute does not resolve, the
        // icon is left as it is and only the texts are set.
        activity?.theme?.obtainResourceId(attrResource)?.run {
            if (ctx.theme.isHighContrast()) {
                icon.setImageDrawable(ResourcesCompat.getDrawable(resources, this, activity?.theme))
            } else {
                transactionApprovedAnimation = AnimatedVectorDrawableCompat.create(ctx, this)?.also {
                    it.doOnEnd {
                        if (shouldShowRemoveCard) {
                            showRemoveCard()
                        }
                    }

                    icon.setImageDrawable(it)

                    // Starts 400 ms after posting, on the icon's handler.
                    icon.postDelayed({ it.start() }, 400)
                }
            }
        }

        title.text = getString(R.string.payment_approved_text)
        // The thank-you subtitle is shown only when a tip was included.
        subTitle.setVisible(hasGratuity)
        subTitle.text = getString(R.string.payment_tips_thankyou_text)
        startPostponedEnterTransition()
    }

    private fun showRemoveCard() {
        val ctx = context ?: return

        val transition = TransitionInflater.from(ctx)
            .inflateTransition(R.transition.payment_remove_card_enter)

        // This must come before the view changes below, so they animate with the inflated
        // transition.
        TransitionManager.beginDelayedTransition(rootView, transition)

        val animated = RepeatableAnimatedVectorDrawable(icon, R.drawable.payment_remove_card_animation)

        animated.start()

        title.text = getString(R.string.remove_card_text)
        // Forced visible even without a tip, because it now carries the approved text while the
        // title asks for card removal.
        subTitle.visibility = View.VISIBLE
        subTitle.text = getString(R.string.payment_approved_text)
    }

    /**
     * Registers an end listener. stopAnimations removes it together with any others.
     */
    private fun AnimatedVectorDrawableCompat.doOnEnd(onEnd: () -> Unit) {
        registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                onEnd()
            }
        })
    }

    private fun stopAnimations() {
        // This stops only the approval drawable. The remove-card animation is not held by this
        // fragment.
        transactionApprovedAnimation?.clearAnimationCallbacks()
        transactionApprovedAnimation?.stop()
    }
}
