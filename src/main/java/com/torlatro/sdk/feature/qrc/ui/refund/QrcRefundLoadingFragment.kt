/*
 * Shows an animated circular progress indicator while a refund loads or runs. onViewCreated builds
 * the drawable from a dimension resource and a color resource, starts it and shows it in the image
 * view. The drawable is kept in a field so onDestroyView can stop the animation when the view is
 * torn down.
 */
package com.torlatro.sdk.feature.qrc.ui.refund

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.torlatro.sdk.feature.qrc.R

/**
 * Represents a fragment that launches a progress bar.
 */
class QrcRefundLoadingFragment : Fragment() {

    /**
     * Null until the first view is created. Each new view replaces it.
     */
    private var progressIcon: CircularProgressDrawable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.qrc_refund_loading_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the animation of the view being destroyed. The field is not cleared, and the next
        // onViewCreated overwrites it.
        progressIcon?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val icon = view.findViewById<ImageView>(R.id.qrc_refund_loading_icon)

        val drawable = CircularProgressDrawable(requireContext()).apply {
            // The stroke width is taken from a payment loading dimension resource.
            setStrokeWidth(resources.getDimension(R.dimen.qrc_payment_loading_stroke_width))
            setColorSchemeColors(ResourcesCompat.getColor(resources, R.color.progressIndicator, null))
        }
        progressIcon = drawable

        drawable.start()

        icon.setImageDrawable(drawable)
    }
}
