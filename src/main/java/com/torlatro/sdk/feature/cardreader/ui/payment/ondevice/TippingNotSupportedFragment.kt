/*
 * Shows the screen used when the reader cannot take a tip on the device. It offers a back button
 * that sends Cancel and a cancel-tipping button that sends CancelGratuity. The enter transition is
 * held back until the GratuityNotSupported state supplies the reader image. A CancelingGratuity
 * state starts a progress animation that loops until it is stopped. The animation is stopped both
 * when the view is destroyed and when the fragment is detaching.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import java.util.concurrent.TimeUnit

internal class TippingNotSupportedFragment : PaymentFragment() {
    companion object Factory : () -> TippingNotSupportedFragment {
        override fun invoke(): TippingNotSupportedFragment = TippingNotSupportedFragment()
    }

    private lateinit var readerImage: ImageView
    private lateinit var backButton: View
    private lateinit var cancelTippingButton: View
    private lateinit var progress: ImageView
    /**
     * Stays null until a CancelingGratuity state arrives, so the null-safe calls in stopAnimations
     * do nothing before then.
     */
    private var progressAnimation: AnimatedVectorDrawableCompat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The transition is held for at most one second. onGratuityNotSupported releases it
        // sooner, once the reader image is set.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.payment_fragment_tipping_not_supported, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        readerImage = view.findViewById(R.id.payment_tipping_reader_image)
        backButton = view.findViewById(R.id.back_button)
        cancelTippingButton = view.findViewById(R.id.cancel_tipping_button)
        progress = view.findViewById(R.id.payment_tipping_progress_animation)

        // Back cancels with Cancel, while the other button sends CancelGratuity. The ViewModel
        // decides what each intent does.
        backButton.setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.Cancel) }
        cancelTippingButton.setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.CancelGratuity) }
    }

    override fun onDestroyView() {
        // Callbacks are cleared before super tears the view down, so a pending end callback cannot
        // restart the loop on a dead view.
        stopAnimations()
        super.onDestroyView()
    }

    override fun onDetaching() {
        super.onDetaching()
        stopAnimations()
    }

    override fun onGratuityNotSupported(state: PaymentViewModel.State.GratuityNotSupported) {
        super.onGratuityNotSupported(state)
        val info = state.cardReaderInfo

        // The image comes from the reader's model and colour, so it matches the physical reader.
        readerImage.setImageResource(info.model.toReaderResources(info.color).image)
        startPostponedEnterTransition()
    }

    override fun onCancelingGratuity(state: PaymentViewModel.State.CancelingGratuity) {
        super.onCancelingGratuity(state)
        progressAnimation = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.payment_tipping_animation)
        progress.visibility = View.VISIBLE
        progress.setImageDrawable(progressAnimation)
        // Each time the animation ends, a restart is posted for the next animation frame rather
        // than run inside the end callback. This repeats until stopAnimations clears the callback.
        progressAnimation?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                progress.postOnAnimation { progressAnimation?.start() }
            }
        })
        progressAnimation?.start()
    }

    private fun stopAnimations() {
        // Callbacks are cleared before stop, so any end callback fired by stop cannot post another
        // start.
        progressAnimation?.clearAnimationCallbacks()
        progressAnimation?.stop()
        progress.setImageDrawable(null)
    }
}
