/*
 * Shows the approved step of the dev-mode payment, made of an animated icon, a title and, for
 * tipped payments, a thank-you subtitle. Views are looked up in onViewCreated, and the host then
 * calls updateApprovedViews with the gratuity. The animation that method creates is stopped in
 * onDestroyView.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.payment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.feature.cardreader.ui.R
import views.setVisible

class DevModeTransactionApprovedFragment : Fragment() {

    private lateinit var rootView: ViewGroup
    private lateinit var icon: ImageView
    private lateinit var title: TextView
    private lateinit var subTitle: TextView

    /**
     * Kept so that onDestroyView can stop the icon animation; it stays null until
     * updateApprovedViews creates one.
     */
    private var transactionApprovedAnimation: AnimatedVectorDrawableCompat? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.payment_fragment_transaction_approved, container, false)
    }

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

    private fun stopAnimations() {
        transactionApprovedAnimation?.clearAnimationCallbacks()
        transactionApprovedAnimation?.stop()
    }

    fun updateApprovedViews(gratuityAmount: Long?) {
        // Returns without changes when the fragment isn't attached; the lateinit views also
        // require onViewCreated to have run first.
        val context: Context = context ?: return
        // Example: a gratuity of 300 shows the heart and the subtitle, while null or 0 shows the
        // tick and hides the subtitle.
        val isTipped = gratuityAmount != null && gratuityAmount > 0

        val resId = if (isTipped) {
            R.drawable.payment_reader_heart
        } else {
            R.drawable.payment_reader_tick_animated
        }
        transactionApprovedAnimation = AnimatedVectorDrawableCompat.create(context, resId)
        transactionApprovedAnimation?.let {
            icon.setImageDrawable(it)
            // The animation starts 400 ms after being set, through the icon's message queue.
            icon.postDelayed({ it.start() }, 400)
        }

        title.text = getString(R.string.payment_approved_text)

        subTitle.setVisible(isTipped)
        // The subtitle text is set whether or not the subtitle is shown.
        subTitle.text = getString(R.string.payment_tips_thankyou_text)
    }
}
