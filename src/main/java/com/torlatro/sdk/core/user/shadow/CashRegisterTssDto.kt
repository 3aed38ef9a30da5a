/*
 * Serializable wrapper for a required TssVersion, so decoding fails when version is missing.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.TssVersion
import kotlinx.serialization.Serializable

@Serializable
internal data class CashRegisterTssDto(
    val version: TssVersion
)
