/*
 * Holds one nullable enabled flag for JSON in both directions, with equality and hashing based on
 * that flag alone.
 */
package com.zalsavel.android.auth.dto

import androidx.annotation.Keep

import com.zalsavel.android.serialization.annotations.JsonDeserialize
import com.zalsavel.android.serialization.annotations.JsonSerialize

import java.util.Objects

@Keep
class CustomersSettingsDto constructor(
    @JsonSerialize("enabled") @JsonDeserialize("enabled") val isEnabled: Boolean?)
{
    /**
     * null never equals false here, so an unset flag and a disabled one compare as different.
     */
    override fun equals(other: Any?): Boolean {
        return other is CustomersSettingsDto && other.isEnabled == isEnabled
    }

    override fun hashCode(): Int {
        return Objects.hash(isEnabled)
    }
}
