package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Intent
import androidx.lifecycle.LiveData

/**
 * Viewmodel for [QrcActivationFragment].
 */
internal interface QrcActivationViewModel {
    val viewState: LiveData<QrcActivationViewState>

    /**
     * Lifecycle callback when view model is ready to receive states.
     */
    fun onStart()

    /**
     * Event received when cta button is clicked.
     */
    fun onActivateClick()

    /**
     * Event received when switch is flipped.
     */
    fun onSwitchChanged(enabled: Boolean)

    /**
     * Event received when a link is clicked in [QrcActivationBottomSheetContentView].
     */
    fun onLinkClick(type: QrcLinkType) : Intent?

    /**
     * Event received when the Bottom sheet has fully expanded.
     */
    fun onBottomSheetExpanded()

    /**
     * Event received when ActivationPager page has been changed.
     */
    fun onPageChanged(position: Int, isLastPage: Boolean)
}
