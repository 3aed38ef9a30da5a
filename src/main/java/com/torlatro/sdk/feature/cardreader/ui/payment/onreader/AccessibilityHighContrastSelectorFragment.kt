/*
 * Shows a picker of high-contrast colour schemes for the card reader's accessibility mode, plus a
 * cancel button that sends CancelAccessibilityMode. onViewCreated binds the root and the cancel
 * button. When the view model later delivers ConfigureAccessibilityMode, the fragment stores the
 * mode and adds one themed card for each offered high-contrast scheme. Tapping a card sends the
 * stored mode together with that scheme back to the view model.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment

class AccessibilityHighContrastSelectorFragment : OnReaderPaymentFragment() {

    /**
     * Stays null until onConfigureAccessibilityMode runs, so card clicks before then send nothing.
     */
    private var mode: AccessibilityModeType? = null
    private lateinit var root: ConstraintLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.payment_fragment_onreader_accessibility_high_contrast_selector, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        root = view.findViewById(R.id.payment_accessibility_mode_animation_root)

        root.findViewById<Button>(R.id.payment_accessibility_cancel_btn).setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.CancelAccessibilityMode)
        }
    }

    override fun onConfigureAccessibilityMode(state: PaymentViewModel.State.ConfigureAccessibilityMode) {
        this.mode = state.mode
        // The filter keeps the order of HIGH_CONTRAST_MODES, and the index picks the slot. For
        // example, if only BlackOnYellow and WhiteOnBlue are offered, they fill frames 1 and 2.
        // Four modes and four frames keep the index in range.
        HIGH_CONTRAST_MODES.filter { it in state.configurations }.forEachIndexed { index, type ->
            createHighContrastCard(CARD_FRAMES[index], type)
        }
    }

    private fun createHighContrastCard(
        frame: Int,
        config: AccessibilityModeConfig,
    ) {
        val frame = root.findViewById<FrameLayout>(frame)

        // The card's colours come from the style that toTheme picks, applied through a themed
        // inflater rather than set on each view.
        val inflater = LayoutInflater.from(ContextThemeWrapper(requireActivity(), toTheme(config)))
        // Root is passed only to build layout params and is not attached. The view is then added
        // to the chosen frame.
        val view = inflater.inflate(R.layout.payment_item_high_contrast_option, root, false)
        view.setOnClickListener {
            onCardSelected(config)
        }

        frame.addView(view)
    }

    private fun onCardSelected(config: AccessibilityModeConfig) {
        mode?.let {
            viewIntent(PaymentViewModel.ViewIntent.ConfigureAccessibilityMode(it, config))
        }
    }

    /**
     * Only the four known schemes map to a style. Any other config throws, but the filter in
     * onConfigureAccessibilityMode only passes these four.
     */
    private fun toTheme(config: AccessibilityModeConfig) = when (config) {
        HighContrastModeType.HighContrastWhiteOnBlack -> R.style.Theme_Contrast_1
        HighContrastModeType.HighContrastBlackOnYellow -> R.style.Theme_Contrast_2
        HighContrastModeType.HighContrastBlackOnWhite -> R.style.Theme_Contrast_3
        HighContrastModeType.HighContrastWhiteOnBlue -> R.style.Theme_Contrast_4
        else -> throw IllegalStateException("unknown high contrast mode type")
    }

    /**
     * The companion is itself a factory function, so the class name can be handed over wherever a
     * PaymentFragment creator is expected.
     */
    companion object Factory : () -> PaymentFragment {

        override fun invoke(): PaymentFragment = AccessibilityHighContrastSelectorFragment()
    }
}
