/*
 * Turns the decoded organization settings into the entity, mapping only the key-in, payment link
 * and two QRC sections. Each absent section stays null.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.OrganizationSettings
import com.torlatro.android.entities.VenmoQrcSettings

internal class OrganizationSettingsMapper(
    private val keyInSettingsMapper: KeyInSettingsMapper = KeyInSettingsMapper(),
    private val paymentLinkSettingsMapper: PaymentLinkSettingsMapper = PaymentLinkSettingsMapper(),
) {
    /**
     * Absent QRC flags map to false.
     */
    fun map(from: OrganizationSettingsDto): OrganizationSettings = OrganizationSettings(
        from.keyInSettings?.let { keyInSettingsMapper.map(it) },
        from.paymentLinkSettings?.let { paymentLinkSettingsMapper.map(it) },
        from.payPalQrcSettings?.let { VenmoQrcSettings(it.isEnabled ?: false, it.isCheckoutEnabled ?: false) },
        from.venmoQrcSettings?.let { VenmoQrcSettings(it.isEnabled ?: false, it.isCheckoutEnabled ?: false) },
    )
}
