/*
 * Holds three nullable flags, enabled, checkoutEnabled and activated, mapped to JSON in both
 * directions.
 */
package com.zalsavel.android.auth.dto

import androidx.annotation.Keep

import com.zalsavel.android.serialization.annotations.JsonDeserialize
import com.zalsavel.android.serialization.annotations.JsonSerialize

import java.util.Objects

@Keep
class KlarnaInStoreSettingsDto constructor(
    @JsonSerialize("enabled") @JsonDeserialize("enabled") val isEnabled: Boolean?,
    @JsonSerialize("checkoutEnabled") @JsonDeserialize("checkoutEnabled") val isCheckoutEnabled: Boolean?,
    @JsonSerialize("activated") @JsonDeserialize("activated") val isActivated: Boolean?)
{
    /**
     * This is not a data class, so only these three hand-written comparisons define equality; a
     * new property must be added here and to hashCode.
     */
    override fun equals(other: Any?): Boolean {
        return other is KlarnaInStoreSettingsDto
                && other.isEnabled == isEnabled
                && other.isCheckoutEnabled == isCheckoutEnabled
                && other.isActivated == isActivated
    }

    override fun hashCode(): Int {
        return Objects.hash(isEnabled, isCheckoutEnabled, isActivated)
    }
}
