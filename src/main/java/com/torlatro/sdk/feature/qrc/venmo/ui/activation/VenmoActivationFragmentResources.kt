/*
 * Supplies the Venmo string resource IDs that the shared activation screen reads through the
 * ActivationFragmentResources contract, as one singleton object with constant values. Two more IDs
 * outside that contract feed the details bottom sheet built by VenmoQrcActivationFragment.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.activation

import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragmentResources
import com.torlatro.sdk.feature.qrc.venmo.R

object VenmoActivationFragmentResources : ActivationFragmentResources {

	override val title = R.string.venmo_qrc_payment_method_name

	override val activateButton = R.string.venmo_qrc_activation_activate_button

	override val toggleOnTitle = R.string.venmo_qrc_activation_toggle_on_title

	override val toggleOffTitle = R.string.venmo_qrc_activation_toggle_off_title

	override val toggleOnSubtitle = R.string.venmo_qrc_activation_toggle_on_subtitle

	override val toggleOffSubtitle = R.string.venmo_qrc_activation_toggle_off_subtitle

	override val activateSubtitle = R.string.venmo_qrc_activation_activate_subtitle

	/**
	 * Typed as a nullable Int because the contract allows it; null here means Venmo gives no
	 * read-more subtitle.
	 */
	override val readMoreSubtitle: Int? = null

	override val activatingTitle = R.string.venmo_qrc_activation_activating_title

	override val activatingSubtitleOne = R.string.venmo_qrc_activation_activating_subtitle1

	override val activatingSubtitleTwo = R.string.venmo_qrc_activation_activating_subtitle2

	override val unknownError = R.string.venmo_qrc_activation_failed_unknown_error

	override val locationError = R.string.venmo_qrc_activation_failed_location_fetching

	override val activatedAnnouncement = R.string.venmo_qrc_activation_accessibility_activated_announcement

	/**
	 * Not part of the contract; VenmoQrcActivationFragment reads this and activationDetailsBody
	 * directly when it builds its bottom sheet view.
	 */
	val activationDetailsTitle = R.string.venmo_qrc_activation_details_title

	val activationDetailsBody = R.string.venmo_qrc_activation_details_body
}
