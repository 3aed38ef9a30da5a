/*
 * Shows the power-on screen for an external card reader that is switched off: a reader picture
 * plus a model-specific animated arrow. The enter transition is postponed in onCreate, for at most
 * one second, until onReaderIsSwitchedOff has filled in the views. That method picks the arrow
 * drawable for the reader model and places it in either the top view or the V3 view. It then
 * releases the transition. The shared animation field is started only by the enter-transition end
 * listener, so the arrow runs once the screen has finished entering.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment

import java.util.concurrent.TimeUnit

class PowerOnReaderFragment : PaymentFragment() {

    /**
     * Lets callers use the companion itself as a no-argument function that builds a new fragment
     * each time it is invoked.
     */
    companion object Factory : () -> PowerOnReaderFragment {
        override fun invoke() = PowerOnReaderFragment()
    }

    /**
     * Background code for this screen; when PresentCardFragment follows, its mapping turns 2 into
     * payment_circle_power_on.
     */
    override fun currentReaderBackground(): Int = 2

    /**
     * Current power-on arrow drawable. It is replaced on every switched-off state and started only
     * from the enter-transition end listener.
     */
    private var animation: AnimatedVectorDrawableCompat? = null

    private lateinit var readerImage: ImageView
    private lateinit var readerBackground: View
    private lateinit var powerOnAnimationTop: ImageView
    private lateinit var powerOnAnimationSide: ImageView
    private lateinit var powerOnAnimationV3: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (enterTransition as? Transition)?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                animation?.start()
            }
        })

        // Holds the enter transition until onReaderIsSwitchedOff calls
        // startPostponedEnterTransition, or for one second at most.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.payment_fragment_power_on, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        readerImage = view.findViewById(R.id.payment_power_on_reader_image)
        readerBackground = view.findViewById(R.id.payment_power_on_reader_background)
        powerOnAnimationTop = view.findViewById(R.id.payment_power_on_animation_top)
        powerOnAnimationSide = view.findViewById(R.id.payment_power_on_animation_side)
        powerOnAnimationV3 = view.findViewById(R.id.payment_power_on_animation_v3)

        view.findViewById<View>(R.id.back_button).setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.Cancel)
        }
    }

    override fun onReaderIsSwitchedOff(state: PaymentViewModel.State.ReaderIsSwitchedOff) {
        // The reader picture depends on both model and colour, so the same model can show a
        // different image per colour.
        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)

        // Each external model has its own arrow drawable; for example DatecsV2 selects
        // anim_datecs_v2_power_on_arrow. The internal touch reader throws, because this flow is
        // only for readers that can be powered on.
        val animationResourceId = when (state.cardReaderInfo.model) {
            ReaderModel.DatecsV1 -> R.drawable.anim_datecs_v1_power_on_arrow
            ReaderModel.DatecsV2 -> R.drawable.anim_datecs_v2_power_on_arrow
            ReaderModel.DatecsV3 -> R.drawable.anim_datecs_v3_power_on_arrow
            ReaderModel.DatecsTouchV1 -> {
                throw IllegalStateException("Internal reader should not be navigated to power on flow")
            }
        }

        // Stops the previous arrow before the field is overwritten, so a replaced drawable is not
        // left running.
        animation?.stop()
        animation = AnimatedVectorDrawableCompat.create(requireContext(), animationResourceId)

        // V3 readers show the arrow in a dedicated view, and the other models use the top view.
        // The side view is set invisible in every branch.
        when (state.cardReaderInfo.model) {
            ReaderModel.DatecsV1,
            ReaderModel.DatecsV2,
            ReaderModel.DatecsTouchV1 -> {
                powerOnAnimationV3.visibility = View.INVISIBLE
                powerOnAnimationSide.visibility = View.INVISIBLE
                powerOnAnimationTop.visibility = View.VISIBLE
                powerOnAnimationTop.setImageDrawable(animation)
            }

            ReaderModel.DatecsV3 -> {
                powerOnAnimationV3.visibility = View.VISIBLE
                powerOnAnimationSide.visibility = View.INVISIBLE
                powerOnAnimationTop.visibility = View.INVISIBLE
                powerOnAnimationV3.setImageDrawable(animation)
            }
        }

        // Releases the postponed enter transition now that both images are set; the listener from
        // onCreate starts the arrow when the transition ends.
        startPostponedEnterTransition()
    }

    private fun onNotReaderIsSwitchedOff() {
        animation?.clearAnimationCallbacks()
        animation?.stop()
    }
}
