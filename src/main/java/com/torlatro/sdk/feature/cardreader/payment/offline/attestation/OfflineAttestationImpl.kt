/*
 * Decides whether the device meets the conditions for offline card payments. isDeviceSupported
 * tests four properties in a fixed order (Android version at least Nougat, storage encryption, ADB
 * off, developer options off) and returns a Failed result naming the first one that fails, or Ok
 * if all pass. In debug mode every check is skipped unless OfflineDebugger asks to force
 * attestation. Each property queries the system again on every read, so a result reflects the
 * settings at the moment of the call.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.attestation

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.provider.Settings
import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflineDebugger
import com.torlatro.sdk.meta.AndroidVersion
import com.torlatro.sdk.meta.Platform

internal class OfflineAttestationImpl(
    val context: Context,
    private val platform: Platform,
    private val isDebug: Boolean
) : OfflineAttestation {
    val hasStorageEncrypted: Boolean
        get() = with(context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager) {
            // Active, activating and per-user encryption count as encrypted; any other status
            // fails the check.
            storageEncryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE ||
                storageEncryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING ||
                storageEncryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER
        }
    /**
     * A setting that is absent reads as 0, so it counts as disabled.
     */
    val hasAdbDisabled: Boolean
        get() = Settings.Secure.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 0
    val hasDevOptionsDisabled: Boolean
        get() = Settings.Secure.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 0
    val hasMinAndroidVersion: Boolean get() = platform.info.isVersionAtLeast(AndroidVersion.Nougat)

    override fun isDeviceSupported(): OfflineAttestation.Result {
        return when {
            // Example: a debug build with forceAttestation false returns Ok even when ADB is on.
            isDebug && !OfflineDebugger.offlineDebugger.forceAttestation() -> OfflineAttestation.Result.Ok
            // Only the first failure is reported, so a device on an old Android version with ADB
            // on gets AndroidVersionNotSupport.
            !hasMinAndroidVersion -> {
                OfflineAttestation.Result.Failed(OfflineCardFailureReason.DeviceNotSupported.AndroidVersionNotSupport())
            }
            !hasStorageEncrypted -> {
                OfflineAttestation.Result.Failed(OfflineCardFailureReason.DeviceNotSupported.StorageEncryptionNotActive())
            }
            !hasAdbDisabled -> {
                OfflineAttestation.Result.Failed(OfflineCardFailureReason.DeviceNotSupported.AdbDetected())
            }
            !hasDevOptionsDisabled -> {
                OfflineAttestation.Result.Failed(OfflineCardFailureReason.DeviceNotSupported.DeveloperOptionsDetected())
            }
            else -> OfflineAttestation.Result.Ok
        }
    }
}
