/*
 * Holds nullable enabled and checkoutEnabled flags for JSON in both directions; equals and
 * hashCode both use the pair.
 */
package com.zalsavel.android.auth.dto

import androidx.annotation.Keep

import com.zalsavel.android.serialization.annotations.JsonDeserialize
import com.zalsavel.android.serialization.annotations.JsonSerialize

import java.util.Objects

@Keep
class GiftCardSettingsDto constructor(
    @JsonSerialize("enabled") @JsonDeserialize("enabled") val isEnabled: Boolean?,
    @JsonSerialize("checkoutEnabled") @JsonDeserialize("checkoutEnabled") val isCheckoutEnabled: Boolean?)
{
    /**
     * Both flags must match, and null, true and false are three distinct values, so null never
     * equals false.
     */
    override fun equals(other: Any?): Boolean {
        return other is GiftCardSettingsDto
                && other.isEnabled == isEnabled
                && other.isCheckoutEnabled == isCheckoutEnabled
    }

    override fun hashCode(): Int {
        return Objects.hash(isEnabled, isCheckoutEnabled)
    }
}
