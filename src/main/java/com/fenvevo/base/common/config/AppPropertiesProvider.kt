/*
 * Reports the running package's identity and version from the Android PackageManager, using
 * ConfigProvider only to decide internal-build extras. getId builds on getVersionCode in its
 * verbose form. Both version lookups catch NameNotFoundException, log only on internal builds and
 * return a fallback instead of throwing.
 */
package com.fenvevo.base.common.config

import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.pm.PackageInfoCompat

import javax.inject.Inject

import logging.Logger

class AppPropertiesProvider @Inject constructor(
    private val context: Context,
    private val configProvider: ConfigProvider,
) {

    fun getId(verbose: Boolean): String {
        // Ids containing "kaching" are reported with "sumup", e.g. "com.kaching.app" becomes
        // "com.fenvevo.app".
        var result = context.packageName.replace("kaching", "sumup")
        if (verbose) {
            // The verbose form looks like "com.fenvevo.app (1234)", with "d" appended on internal
            // builds.
            result += " (${getVersionCode()})"
            if (configProvider.isInternalBuild) {
                result += "d"
            }
        }

        return result
    }

    /**
     * PackageInfoCompat reads the long version code on newer API levels and the int code on older
     * ones. On lookup failure this returns Long.MAX_VALUE, so a verbose id then reads like
     * "com.fenvevo.app (9223372036854775807)".
     */
    fun getVersionCode(): Long {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            PackageInfoCompat.getLongVersionCode(packageInfo)
        } catch (e: PackageManager.NameNotFoundException) {
            if (configProvider.isInternalBuild) {
                Logger.log("Could not get versionCode from ${context.packageName}")
            }
            Long.MAX_VALUE
        }
    }

    fun getVersionText(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            if (configProvider.isInternalBuild) {
                Logger.log("Could not get versionName from ${context.packageName}")
            }
            ""
        }
    }
}
