/*
 * Serializable settings holder whose optional tss value decodes to null when the key is absent.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.TssOptInOut
import kotlinx.serialization.Serializable

@Serializable
internal data class CashRegisterSettingsDto(
    val tss: TssOptInOut? = null
)
