/*
 * Shows an image for the custom tip amount step of the tipping settings. When its parent is a
 * TerminalTippingSettingsFragment, it sets the parent's title and resets accessibility focus; with
 * any other parent, those steps are skipped. newInstance passes the drawable to display through
 * the arguments bundle, and onViewCreated reads it back.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.cardreader.ui.R

internal class TerminalTippingCustomAmountFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_terminal_tipping_custom_amount, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (parentFragment as? TerminalTippingSettingsFragment)?.let {
            it.setTitle(R.string.in_app_tipping_custom_tip_amount)
            it.resetAccessibilityFocus()
        }

        // The fallback drawable is used only when there is no arguments bundle at all, because
        // newInstance always stores the image ID.
        val imgResId = arguments?.getInt(IMAGE_KEY) ?: R.drawable.activation_touch_in_app_tipping_total
        view.findViewById<ImageView>(R.id.tipping_custom_image).setImageResource(imgResId)
    }

    companion object {
        val TAG = "TerminalTippingCustomAmountFragment"
        /**
         * The same key is used in newInstance and onViewCreated, so both must keep using it to
         * pass the image resource ID.
         */
        private const val IMAGE_KEY = "TerminalTippingCustomAmountFragment.Image.Key"

        fun newInstance(isTippingEnabled: Boolean, @DrawableRes imgResId: Int): TerminalTippingCustomAmountFragment {
            return TerminalTippingCustomAmountFragment().apply {
                arguments = bundleOf(
                    "TippingSettings.TippingEnabled.Key" to isTippingEnabled,
                    IMAGE_KEY to imgResId
                )
            }
        }
    }
}
