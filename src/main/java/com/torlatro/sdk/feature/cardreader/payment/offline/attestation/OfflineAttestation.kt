/*
 * Declares the device check for offline card payments: isDeviceSupported returns Ok, or Failed
 * with a DeviceNotSupported reason. The companion's create builds an OfflineAttestationImpl from a
 * Context, a Platform and a debug flag that defaults to false.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.attestation

import android.content.Context
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.meta.Platform

internal interface OfflineAttestation {
    sealed class Result {
        object Ok : Result()
        class Failed(
            val reason: OfflineCardFailureReason.DeviceNotSupported
        ) : Result()
    }

    fun isDeviceSupported(): Result

    companion object {
        internal fun create(
            context: Context,
            platform: Platform,
            isDebug: Boolean = false
        ): OfflineAttestation {
            return OfflineAttestationImpl(context, platform, isDebug)
        }
    }
}
