/*
 * Shows the tipping step of an on-device payment, switching one layout between a gratuity request
 * panel and an error panel as WaitingForGratuity and WrongGratuityValue states arrive. onCreate
 * postpones the enter transition for up to one second and sets hasScheduledAnimation. Whichever
 * state handler runs first starts that transition and clears the flag, and later states animate
 * the switch through TransitionManager. The looping progress animation waits in postponedAnimation
 * until the enter-transition listener runs it. stopAnimations drops that action, stops the
 * drawable and removes it from its ImageView.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State.WaitingForGratuity
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State.WrongGratuityValue
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.ViewIntent.Cancel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrencyAsOttoAmount
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.concurrent.TimeUnit

class TippingFragment : PaymentFragment() {
    /**
     * Looping progress drawable; null until the postponed animation has run.
     */
    internal var progressAnimation: AnimatedVectorDrawableCompat? = null

    /**
     * Set by onWaitingForGratuity, then run once and cleared by the enter-transition listener
     * added in onCreate.
     */
    private var postponedAnimation: (() -> Unit)? = null
    /**
     * True from onCreate until the first state handler starts the postponed enter transition. It
     * decides between starting that transition and animating a layout change.
     */
    private var hasScheduledAnimation = false

    private lateinit var rootView: ViewGroup
    private lateinit var readerImage: ImageView
    private lateinit var viewAmount: OttoTotalAmountComponent
    internal lateinit var tippingProgress: ImageView
    private lateinit var tippingTitle: TextView
    private lateinit var tippingDescription: TextView
    private lateinit var errorTitle: TextView
    private lateinit var errorMessage: TextView
    private lateinit var amountErrorBackButton: View
    private lateinit var rootTippingRequest: View
    private lateinit var rootTippingError: View
    private lateinit var rootOverlay: View
    private lateinit var readerBackground: ImageView
    private lateinit var readerPreviousBackground: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (enterTransition as Transition?)?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                postponedAnimation?.invoke()
                postponedAnimation = null
            }
        })

        postponeEnterTransition(1, TimeUnit.SECONDS)
        hasScheduledAnimation = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.payment_fragment_tipping, container, false)

    override fun onDestroyView() {
        // Stops animations before the view hierarchy is torn down, while tippingProgress still
        // refers to a live view.
        stopAnimations()
        super.onDestroyView()
    }

    override fun onDetaching() {
        super.onDetaching()
        stopAnimations()
    }

    private fun stopAnimations() {
        // Dropping the pending action keeps it from creating a drawable later. Clearing the
        // callbacks ends the restart loop set up in onWaitingForGratuity.
        postponedAnimation = null
        progressAnimation?.clearAnimationCallbacks()
        progressAnimation?.stop()
        tippingProgress.setImageDrawable(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootView = view.findViewById(R.id.payment_tipping_root_view)
        rootTippingRequest = view.findViewById(R.id.payment_tipping_request_view)
        rootTippingError = view.findViewById(R.id.payment_tipping_error_view)
        rootOverlay = view.findViewById(R.id.payment_tipping_overlay)

        readerImage = view.findViewById(R.id.payment_tipping_reader_image)
        viewAmount = view.findViewById(R.id.payment_tipping_amount)
        tippingProgress = view.findViewById(R.id.payment_tipping_progress_animation)
        tippingTitle = view.findViewById(R.id.payment_tipping_title)
        tippingDescription = view.findViewById(R.id.payment_tipping_description)
        errorTitle = view.findViewById(R.id.payment_tipping_error_title)
        errorMessage = view.findViewById(R.id.payment_tipping_error_message)
        readerBackground = view.findViewById(R.id.payment_tipping_background)
        readerPreviousBackground = view.findViewById(R.id.payment_tipping_previous_reader_background)

        // A previousReaderBackground() of 1 selects the reconnecting circle; any other value
        // selects the power-on circle.
        val resId = if (previousReaderBackground() == 1) {
            R.drawable.payment_circle_reconnecting
        } else {
            R.drawable.payment_circle_power_on
        }

        readerPreviousBackground.setImageDrawable(VectorDrawableCompat.create(resources, resId, null))

        view.findViewById<View>(R.id.back_button).setOnClickListener {
            viewIntent(Cancel)
        }

        // Made visible only for the DatecsV3 reader on a gratuity error, and hidden again when the
        // request panel returns.
        amountErrorBackButton = view.findViewById(R.id.error_view_back_button)
    }

    override fun currentReaderBackground() = 3

    override fun onWaitingForGratuity(state: WaitingForGratuity) {
        // The reader picture is taken from the model's resources for the reader's colour.
        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)
        readerPreviousBackground.visibility = View.VISIBLE

        viewAmount.ottoAmount = formatCurrencyAsOttoAmount(
            state.info.currency,
            state.info.amount
        )

        // Total mode gets the total-style title and description; every other mode gets the
        // extra-style texts.
        if (state.mode is GratuityRequestType.Total) {
            tippingTitle.setText(R.string.payment_enter_amount_gratuity_style_total)
            tippingDescription.setText(R.string.payment_enter_amount_gratuity_description_style_total)
        } else {
            tippingTitle.setText(R.string.payment_enter_amount_gratuity_style_extra)
            tippingDescription.setText(R.string.payment_enter_amount_gratuity_description_style_extra)
        }

        // Only stored here. It runs when the enter transition ends, creating the drawable, hooking
        // the restart callback and starting it.
        postponedAnimation = {
            progressAnimation = AnimatedVectorDrawableCompat.create(
                requireContext(),
                R.drawable.payment_tipping_animation
            )
            tippingProgress.setImageDrawable(progressAnimation)
            progressAnimation?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    // Restarts on the next animation frame after each end, so the drawable loops
                    // until stopAnimations clears the callbacks.
                    tippingProgress.postOnAnimation {
                        progressAnimation?.start()
                    }
                }
            })

            progressAnimation?.start()
        }

        // On the first state, this starts the postponed enter transition instead of animating; any
        // later call is a return from the error panel.
        if (hasScheduledAnimation) {
            startPostponedEnterTransition()
            hasScheduledAnimation = false
        } else {
            if (amountErrorBackButton.isVisible) {
                amountErrorBackButton.visibility = View.INVISIBLE
            }

            // beginDelayedTransition records the current layout, so the visibility changes below
            // are animated by the hide-error transition. It must run before them.
            val transition = TransitionInflater.from(requireContext())
                .inflateTransition(R.transition.payment_tipping_hide_error)
            TransitionManager.beginDelayedTransition(rootView, transition)
        }

        rootTippingError.visibility = View.INVISIBLE
        rootOverlay.visibility = View.INVISIBLE
    }

    override fun onWrongGratuityValue(state: WrongGratuityValue) {
        errorTitle.text = state.error.title
        errorMessage.text = state.error.description

        // Same first-state check as in onWaitingForGratuity; otherwise the show-error transition
        // animates the visibility changes at the end.
        if (hasScheduledAnimation) {
            startPostponedEnterTransition()
            hasScheduledAnimation = false
        } else {
            val transition = TransitionInflater.from(requireContext())
                .inflateTransition(R.transition.payment_tipping_show_error)
            TransitionManager.beginDelayedTransition(rootView, transition)
        }

        // Only the DatecsV3 model gets the extra back button on the error panel; its listener is
        // set again each time this state arrives.
        if (state.cardReaderInfo.model == ReaderModel.DatecsV3) {
            amountErrorBackButton.visibility = View.VISIBLE
            amountErrorBackButton.setOnClickListener {
                viewIntent(Cancel)
            }
        }

        rootTippingError.visibility = View.VISIBLE
        rootOverlay.visibility = View.VISIBLE
    }

    /**
     * As a () -> TippingFragment, the companion returns a new TippingFragment on each call.
     */
    companion object Factory : (() -> TippingFragment) {
        override operator fun invoke(): TippingFragment {
            return TippingFragment()
        }
    }
}
