/*
 * Shows the reconnecting, configuring or waking-up screen for the selected card reader, driven by
 * ConnectingToReader and WakingUpReader states. onCreate postpones the enter transition and hooks
 * its end to postponedAnimation. The first state callback sets the previous screen's background
 * circle, starts the postponed transition and clears isAnimationPostponed. Later callbacks animate
 * the swap between the two descriptions with a delayed transition on the root view. Once the enter
 * transition ends, a looping pulse drawable starts, and it is stopped and released when the view
 * is destroyed.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import java.util.concurrent.TimeUnit

class ConnectingToReaderFragment : PaymentFragment() {

    companion object Factory : () -> ConnectingToReaderFragment {
        override fun invoke() = ConnectingToReaderFragment()
    }

    private lateinit var paymentRootView: ViewGroup
    private lateinit var pulseAnimationImage: ImageView
    private lateinit var readerPreviousBackground: ImageView
    private lateinit var presentCardAnimationHelper: View
    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var readerImage: ImageView
    private lateinit var wakingUpDescription: TextView
    private lateinit var connectingDescription: TextView
    /**
     * Null until startPulseAnimation creates it; a non-null value means the pulse loop is running.
     */
    private var animation: AnimatedVectorDrawableCompat? = null
    /**
     * Set by each state callback and run by the enter transition's end listener, so the pulse
     * starts only after the screen has entered.
     */
    private var postponedAnimation: (() -> Unit)? = null
    /**
     * True from onCreate until the first state callback, which is the only one that configures and
     * starts the postponed enter transition.
     */
    private var isAnimationPostponed = false

    private fun bindViewContent(cardReaderInfo: SelectedReaderInfo, configuring: Boolean) {
        readerImage.setImageResource(cardReaderInfo.model.toReaderResources(cardReaderInfo.color).image)

        title.visibility = View.VISIBLE
        if (configuring) {
            title.setText(R.string.payment_configuring_reader)
            // In configuring mode the visible subtitle is blanked, while the name still goes into
            // contentDescription below.
            subtitle.text = ""
        } else {
            title.setText(R.string.payment_reconnecting_reader_title)
            subtitle.text = cardReaderInfo.name
        }

        // Spaces out every character so screen readers spell the name
        subtitle.contentDescription = cardReaderInfo.name.replace("", " ")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.payment_fragment_restoring_connection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        paymentRootView = view.findViewById(R.id.payment_reconnect_root_view)
        readerImage = view.findViewById(R.id.payment_connecting_reader_image)
        pulseAnimationImage = view.findViewById(R.id.payment_pulse_animation)
        title = view.findViewById(R.id.payment_connecting_title)
        subtitle = view.findViewById(R.id.payment_connecting_sub_title)
        connectingDescription = view.findViewById(R.id.payment_connecting_description)
        wakingUpDescription = view.findViewById(R.id.payment_wake_up_description)
        readerPreviousBackground = view.findViewById(R.id.payment_connecting_previous_reader_background)
        presentCardAnimationHelper = view.findViewById(R.id.payment_connecting_enter_from_present_card_animation_helper)
        view.findViewById<View>(R.id.back_button).setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.Cancel) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The postponement lasts at most one second; onConnectingToReader or onWakingUpReader
        // release it earlier when the first state arrives.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        (enterTransition as Transition?)?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                postponedAnimation?.invoke()
            }
        })

        isAnimationPostponed = true
    }

    private fun configureEnterTransition(info: TransactionInfo) {
        // Background of the screen shown before this one: 3 is tipping, 4 is present card
        when (previousReaderBackground()) {
            3 -> R.drawable.payment_circle_tipping
            4 -> if (info.cardEntryStatus == CardEntryStatus.ScaChallenge) R.drawable.payment_circle_additional_check_card else R.drawable.payment_circle_present_card
            else -> null
        }?.let { VectorDrawableCompat.create(resources, it, null) }.let {
            readerPreviousBackground.setImageDrawable(it)
            // INVISIBLE rather than GONE keeps the image's layout space when there is no previous
            // background to show.
            readerPreviousBackground.visibility = if (it != null) View.VISIBLE else View.INVISIBLE
        }

        if (info.cardEntryStatus != CardEntryStatus.ScaChallenge) {
            // Outside an SCA challenge the helper loses its id, so anything keyed on that id, such
            // as a transition target, no longer matches it.
            presentCardAnimationHelper.id = View.NO_ID
        }
    }

    override fun onConnectingToReader(state: PaymentViewModel.State.ConnectingToReader) {
        bindViewContent(state.cardReaderInfo, state.configuring)
        postponedAnimation = { startPulseAnimation() }
        if (isAnimationPostponed) {
            configureEnterTransition(state.info)
            startPostponedEnterTransition()
            isAnimationPostponed = false
        } else {
            // The screen has already entered, so any running transition on the root is ended first
            // and the new description swap starts from a settled layout.
            val transition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.payment_reconnect_description_animation)
            TransitionManager.endTransitions(paymentRootView)
            TransitionManager.beginDelayedTransition(paymentRootView, transition)
        }
        connectingDescription.visibility = View.VISIBLE
        wakingUpDescription.visibility = View.INVISIBLE
    }

    override fun onWakingUpReader(state: PaymentViewModel.State.WakingUpReader) {
        bindViewContent(state.cardReaderInfo, false)
        if (isAnimationPostponed) {
            configureEnterTransition(state.info)
            startPostponedEnterTransition()
            isAnimationPostponed = false
        } else {
            val transition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.payment_reconnect_description_animation)
            TransitionManager.endTransitions(paymentRootView)
            TransitionManager.beginDelayedTransition(paymentRootView, transition)
        }
        connectingDescription.visibility = View.INVISIBLE
        wakingUpDescription.visibility = View.VISIBLE
        postponedAnimation = { startPulseAnimation() }
        startPostponedEnterTransition()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stopAnimationsAndCleanUp()
    }

    /**
     * Code 1 identifies this screen, in the same numbering that configureEnterTransition reads
     * from previousReaderBackground.
     */
    override fun currentReaderBackground(): Int = 1

    private fun startPulseAnimation() {
        // This guard turns repeated calls, one per transition end, into a no-op while the loop is
        // already running.
        if (animation == null) {
            animation = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.payment_reconnect_pulse_animation)
            pulseAnimationImage.setImageDrawable(animation)
            animation?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    // The restart is posted to the next animation frame instead of running inside
                    // the callback, which gives an endless pulse.
                    pulseAnimationImage.postOnAnimation { animation?.start() }
                }
            })
            animation?.start()
        }
    }

    private fun stopAnimationsAndCleanUp() {
        // Callbacks are cleared before stop so the end callback cannot post another start. Setting
        // animation to null lets startPulseAnimation build a fresh drawable for a new view.
        animation?.clearAnimationCallbacks()
        animation?.stop()
        animation = null
        pulseAnimationImage.setImageDrawable(null)
        postponedAnimation = null
    }
}
