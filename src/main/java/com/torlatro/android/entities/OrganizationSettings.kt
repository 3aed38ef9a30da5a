/*
 * Groups the settings of each payment type. The companion, called like a constructor, returns an
 * OrganizationSettingsImpl whose data-class equality compares all four parts.
 */
package com.torlatro.android.entities

/**
 * The organization's settings of the payment types; a type the organization has no settings for
 * is null.
 */
interface OrganizationSettings {
    val keyInSettings: KeyInSettings?
    val paymentLinkSettings: PaymentLinkSettings?
    val payPalQrcSettings: VenmoQrcSettings?
    val venmoQrcSettings: VenmoQrcSettings?

    companion object : (KeyInSettings?, PaymentLinkSettings?, VenmoQrcSettings?, VenmoQrcSettings?) -> OrganizationSettings {
        // Arguments follow the declared order: key-in, payment link, then the two QR-code
        // settings. The last two share one type, so only named arguments guard against swapping
        // them.
        override fun invoke(
            keyInSettings: KeyInSettings?,
            paymentLinkSettings: PaymentLinkSettings?,
            payPalQrcSettings: VenmoQrcSettings?,
            venmoQrcSettings: VenmoQrcSettings?,
        ): OrganizationSettings = OrganizationSettingsImpl(keyInSettings, paymentLinkSettings, payPalQrcSettings, venmoQrcSettings)
    }
}

internal data class OrganizationSettingsImpl(
    override val keyInSettings: KeyInSettings?,
    override val paymentLinkSettings: PaymentLinkSettings?,
    override val payPalQrcSettings: VenmoQrcSettings?,
    override val venmoQrcSettings: VenmoQrcSettings?,
) : OrganizationSettings
