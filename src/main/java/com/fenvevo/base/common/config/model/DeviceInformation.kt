/*
 * Immutable snapshot of device and app facts that create builds from the Build constants and the
 * package manager, with the device id supplied by the caller.
 */
package com.fenvevo.base.common.config.model

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

/**
 * The device and app that requests and logs come from.
 */
data class DeviceInformation(
    val deviceId: String,
    val deviceModel: String,
    val deviceManufacturer: String,
    val deviceName: String,
    val systemName: String,
    val systemVersion: String,
    val preferredAbi: String?,
    val bundleIdentifier: String,
    val appVersionCode: Int,
    val appVersionName: String,
) {
    companion object {
        /** [deviceId] is the installation's own device UUID. */
        @JvmStatic
        fun create(context: Context, deviceId: String): DeviceInformation {
            // A missing package record is tolerated: packageInfo becomes null, and the version
            // fields fall back to 0 and an empty name.
            val packageInfo = try {
                context.packageManager.getPackageInfo(context.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            // getLongVersionCode packs versionCodeMajor into the high 32 bits, and toInt keeps the
            // low 32, which is the plain versionCode, e.g. major 1 with code 42 gives 42.
            // preferredAbi is null only when the device lists no ABIs.
            return DeviceInformation(
                deviceId = deviceId,
                deviceModel = Build.MODEL,
                deviceManufacturer = Build.MANUFACTURER,
                deviceName = Build.DEVICE,
                systemName = "Android",
                systemVersion = Build.VERSION.RELEASE,
                preferredAbi = Build.SUPPORTED_ABIS.firstOrNull(),
                bundleIdentifier = context.packageName,
                appVersionCode = packageInfo?.let { PackageInfoCompat.getLongVersionCode(it).toInt() } ?: 0,
                appVersionName = packageInfo?.versionName.orEmpty(),
            )
        }
    }
}
