package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.Serializable

/**
 * The settings of each payment type, keyed by property name; a missing type decodes to null.
 */
@Serializable
internal data class OrganizationSettingsDto(
    val keyInSettings: KeyInSettingsDto? = null,
    val paymentLinkSettings: PaymentLinkSettingsDto? = null,
    val payPalQrcSettings: VenmoQrcSettingsDto? = null,
    val venmoQrcSettings: VenmoQrcSettingsDto? = null,
    val giftCardSettings: GiftCardSettingsDto? = null,
    val invoiceSettings: InvoiceSettingsDto? = null,
    val customersSettings: CustomersSettingsDto? = null,
    val klarnaInStoreSettings: KlarnaInStoreSettingsDto? = null,
    val cashRegisterSettings: CashRegisterSettingsDto? = null,
    val cashRegisterTss: CashRegisterTssDto? = null,
)
