/*
 * Shows a loading state while a dev mode payment runs. onCreateView inflates the layout, then
 * onViewCreated looks up the title, subtitle and icon views, puts an animated circular progress
 * spinner into the icon and sets fixed "in progress" texts. The spinner is started when the view
 * is created and stopped in onDestroyView, tying its animation to the view's lifetime.
 */
package com.torlatro.sdk.core.devmode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.torlatro.sdk.R

internal class DevModeLoadingFragment : Fragment() {

    private lateinit var titleText: TextView
    private lateinit var subTitleText: TextView
    private lateinit var icon: ImageView

    /**
     * Nullable because it is built only in onViewCreated; the safe call in onDestroyView copes
     * with it never having been created.
     */
    private var progressIcon: CircularProgressDrawable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.dev_mode_loading_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        progressIcon?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        titleText = view.findViewById(R.id.dev_mode_loading_title)
        subTitleText = view.findViewById(R.id.dev_mode_loading_sub_title)
        icon = view.findViewById(R.id.dev_mode_loading_icon)

        progressIcon = CircularProgressDrawable(requireContext()).apply {
            strokeWidth = resources.getDimension(R.dimen.loading_stroke_width)
            // The spread passes a single color, so the spinner draws in one color instead of
            // cycling through several.
            setColorSchemeColors(*intArrayOf(ResourcesCompat.getColor(resources, R.color.progressIndicator, null)))
            start()
        }

        icon.setImageDrawable(progressIcon)

        updateLoadingViews()
    }

    private fun updateLoadingViews() {
        titleText.setText(R.string.dev_mode_loading_payment_in_progress)
        subTitleText.setText(R.string.dev_mode_loading_payment_please_wait)
    }
}
