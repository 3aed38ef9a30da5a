/*
 * Shows the payment-approved screen. It inflates a layout, sets the title from resources supplied
 * by the subclass, and plays an animated tick whose end calls the subclass's onFinishPayment. The
 * animation is created in onViewCreated and torn down in onDestroyView. There it is stopped and
 * its callbacks are removed, so onFinishPayment cannot fire after the view is gone.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.feature.qrc.R

internal abstract class CompletedFragment : Fragment() {

    /**
     * Nullable because the drawable exists only between onViewCreated and onDestroyView, and
     * create may return null.
     */
    private var paymentApprovedAnimation: AnimatedVectorDrawableCompat? = null

    private lateinit var completedTitle: TextView

    private lateinit var completionCheck: ImageView

    /**
     * Supplies the string resource ids and is read during onViewCreated, so a subclass must have
     * it ready by then.
     */
    abstract val fragmentResources: CompletedFragmentResources

    abstract fun onFinishPayment()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_completed, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        completedTitle = view.findViewById(R.id.qrc_payment_completed_title)
        completionCheck = view.findViewById(R.id.qrc_payment_complete_icon)

        setTitle()
        setupAnimation()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearAnimations()
        paymentApprovedAnimation = null
    }

    private fun setTitle() {
        completedTitle.text = getString(fragmentResources.approvedTitle)
    }

    private fun setupAnimation() {
        paymentApprovedAnimation = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.payment_reader_tick_animated)
        // If the drawable cannot be created, the check icon stays empty and onFinishPayment is
        // never called from here.
        paymentApprovedAnimation?.run {
            completionCheck.setImageDrawable(this)
            clearAnimations()
            // The end callback is the only path in this class to onFinishPayment, so the screen
            // advances only when the tick animation finishes.
            registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    super.onAnimationEnd(drawable)
                    onFinishPayment()
                }
            })
            start()
        }
    }

    private fun clearAnimations() {
        paymentApprovedAnimation?.let {
            if (it.isRunning()) it.stop()
            it.clearAnimationCallbacks()
        }
    }
}
