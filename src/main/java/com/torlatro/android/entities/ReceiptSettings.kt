/*
 * Holds three receipt flags; calling ReceiptSettings(true, false, false) builds an instance with
 * those values in declaration order.
 */
package com.torlatro.android.entities

interface ReceiptSettings {
    val showLegalDisclaimer: Boolean
    val isEmailSuggestionsDisabled: Boolean
    val isPhoneSuggestionsDisabled: Boolean

    /**
     * The companion delegates invoke to this lambda, so each positional argument maps by name onto
     * ReceiptSettingsImpl.
     */
    companion object : (Boolean, Boolean, Boolean) -> ReceiptSettings by ({
                                     showLegalDisclaimer, isEmailSuggestionsDisabled, isPhoneSuggestionsDisabled ->
            ReceiptSettingsImpl(
                showLegalDisclaimer = showLegalDisclaimer,
                isEmailSuggestionsDisabled = isEmailSuggestionsDisabled,
                isPhoneSuggestionsDisabled = isPhoneSuggestionsDisabled,
            )
        })
}
