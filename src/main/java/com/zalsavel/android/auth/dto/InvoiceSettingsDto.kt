/*
 * Holds the enabled and checkoutEnabled flags as nullable Booleans, read and written through JSON.
 */
package com.zalsavel.android.auth.dto

import androidx.annotation.Keep

import com.zalsavel.android.serialization.annotations.JsonDeserialize
import com.zalsavel.android.serialization.annotations.JsonSerialize

import java.util.Objects

@Keep
class InvoiceSettingsDto constructor(
    @JsonSerialize("enabled") @JsonDeserialize("enabled") val isEnabled: Boolean?,
    @JsonSerialize("checkoutEnabled") @JsonDeserialize("checkoutEnabled") val isCheckoutEnabled: Boolean?)
{
    /**
     * Both flags must match, with null equal only to null; Objects.hash below takes the same two
     * fields, so equal objects hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return other is InvoiceSettingsDto && other.isEnabled == isEnabled && other.isCheckoutEnabled == isCheckoutEnabled
    }

    override fun hashCode(): Int {
        return Objects.hash(isEnabled, isCheckoutEnabled)
    }
}
