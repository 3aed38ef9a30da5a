/*
 * Holds three nullable flags and a nullable eopStatus string for JSON in both directions; equality
 * and hashing cover all four.
 */
package com.zalsavel.android.auth.dto

import androidx.annotation.Keep

import com.zalsavel.android.serialization.annotations.JsonDeserialize
import com.zalsavel.android.serialization.annotations.JsonSerialize

import java.util.Objects

@Keep
class KeyInSettingsDto constructor(
    @JsonSerialize("enabled") @JsonDeserialize("enabled") val isEnabled: Boolean?,
    @JsonSerialize("checkoutEnabled") @JsonDeserialize("checkoutEnabled") val isCheckoutEnabled: Boolean?,
    @JsonSerialize("activated") @JsonDeserialize("activated") val isActivated: Boolean?,
    @JsonSerialize("eopStatus") @JsonDeserialize("eopStatus") val eopStatus: String?)
{
    /**
     * A null eopStatus equals only another null, and the string comparison is exact and
     * case-sensitive.
     */
    override fun equals(other: Any?): Boolean {
        return other is KeyInSettingsDto
                && other.isEnabled == isEnabled
                && other.isCheckoutEnabled == isCheckoutEnabled
                && other.isActivated == isActivated
                && other.eopStatus == eopStatus
    }

    /**
     * Objects.hash takes the four fields as varargs and hashes each null one as 0.
     */
    override fun hashCode(): Int {
        return Objects.hash(isEnabled, isCheckoutEnabled, isActivated, eopStatus)
    }
}
