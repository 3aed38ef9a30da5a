/*
 * Data-class implementation of ReceiptSettings: equals, hashCode and copy cover its three flags.
 */
package com.torlatro.android.entities

internal data class ReceiptSettingsImpl(
    override val showLegalDisclaimer: Boolean,
    override val isEmailSuggestionsDisabled: Boolean,
    override val isPhoneSuggestionsDisabled: Boolean,
) : ReceiptSettings
