/*
 * Supplies the PayPal string resource IDs that the shared activation fragment reads for its
 * titles, subtitles, toggle text, button label, progress steps, error messages and accessibility
 * announcement. Because it is a singleton object, every fragment that refers to it shares one set
 * of IDs.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.activation

import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragmentResources

internal object PayPalActivationFragmentResources : ActivationFragmentResources {

    override val title: Int =
        R.string.paypal_qrc_payment_method_name

    override val readMoreSubtitle: Int =
        R.string.paypal_qrc_activation_read_more_below

    override val activateSubtitle: Int =
        R.string.paypal_qrc_activation_activate_subtitle

    override val toggleOnTitle: Int =
        R.string.paypal_qrc_activation_toggle_on_title_sdk

    override val toggleOnSubtitle: Int =
        R.string.paypal_qrc_activation_toggle_on_subtitle_sdk

    override val toggleOffTitle: Int =
        R.string.paypal_qrc_activation_toggle_off_title

    override val toggleOffSubtitle: Int =
        R.string.paypal_qrc_activation_toggle_off_subtitle

    override val activateButton: Int =
        R.string.paypal_qrc_activation_activate_button

    override val activatingTitle: Int =
        R.string.paypal_qrc_activation_activating_title

    /**
     * There are two subtitles for the activating state, this one and the next. Which one is shown
     * depends on the subtitleStep that the fragment passes to onActivating.
     */
    override val activatingSubtitleOne: Int =
        R.string.paypal_qrc_activation_activating_subtitle1

    override val activatingSubtitleTwo: Int =
        R.string.paypal_qrc_activation_activating_subtitle2

    override val locationError: Int =
        R.string.paypal_qrc_activation_failed_location_fetching

    override val unknownError: Int =
        R.string.paypal_qrc_activation_failed_unknown_error

    override val activatedAnnouncement: Int =
        R.string.paypal_qrc_activation_accessibility_activated_announcement

    /**
     * This is not part of the shared interface. PayPalQrcActivationFragment reads it directly as
     * the title of the details bottom sheet.
     */
    val activationDetailsTitle: Int =
        R.string.paypal_qrc_activation_details_title
}
