/*
 * Shows a reader status screen asking the user to turn on USB on the reader. It fills the parent
 * fragment's hooks with a warning icon on a tinted circle, a status message and a retry label for
 * the primary button. It also adds a close button to the layout.
 */
package com.fenvevo.merchant.reader.ui.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenvevo.merchant.reader.R
import androidx.appcompat.content.res.AppCompatResources as DrawableLoader
import com.fenvevo.base.common.util.getColoredDrawable
import com.fenvevo.merchant.reader.R.attr as ColorTokens

/**
 * Asks the user to turn on USB on the reader and offers a retry button.
 */
class EnableUsbFromReaderFragment : PinPlusGenericConnectFragment() {
    override fun getStatusImageBackground(): Drawable {
        return getColoredDrawable(
            requireContext(),
            R.drawable.generic_circle,
            ColorTokens.ICON_BACKGROUND
        )
    }

    override fun getStatusImageIcon(): Drawable? {
        return DrawableLoader.getDrawable(
            requireContext(),
            R.drawable.sumup_vector_warning
        )
    }

    override fun getStatusText(): String {
        return getString(R.string.sumup_turn_on_usb_from_reader)
    }

    override fun initButtonsText() {
        setPrimaryButtonText(R.string.sumup_btn_retry)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = super.onCreateView(inflater, container, savedInstanceState)
        // The close button layout is inflated into the view the parent just built, so
        // super.onCreateView must run first and its root must be a ViewGroup.
        getLayoutInflater(savedInstanceState).inflate(R.layout.sumup_button_close, root as ViewGroup)
        return root
    }
}
