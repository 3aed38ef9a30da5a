/*
 * Turns a decoded key-in settings DTO into the KeyInSettings entity.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.KeyInSettings

internal class KeyInSettingsMapper {
    /**
     * Null flags become false, but eopStatus passes through unchanged and may stay null.
     */
    fun map(from: KeyInSettingsDto): KeyInSettings = KeyInSettings(
        from.isEnabled ?: false,
        from.isCheckoutEnabled ?: false,
        from.isActivated ?: false,
        from.eopStatus
    )
}
