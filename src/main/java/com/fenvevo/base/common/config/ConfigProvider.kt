/*
 * Derives build flavor and app-kind flags from the application id by case-insensitive substring
 * matching, on top of values that implementers supply. Flags are recomputed on each read, so they
 * always follow applicationId.
 */
package com.fenvevo.base.common.config

interface ConfigProvider {

    val applicationId: String

    val isInternalBuild: Boolean

    val isSdk: Boolean

    val areEnvironmentChangesAllowed: Boolean

    val defaultEnvironment: String

    val areAppCenterUpdatesEnabled: Boolean

    val isDev0: Boolean
        get() = getBuildFlavor() == BuildFlavor.Dev0

    val isKiwi: Boolean
        get() = getBuildFlavor() == BuildFlavor.Kiwi

    val isDodo: Boolean
        get() = getBuildFlavor() == BuildFlavor.Dodo

    val isDebugBuild: Boolean
        get() = isDev0 || isDodo

    /**
     * Includes the 'dev0', 'kiwi' and 'dodo' build flavors
     */
    val isTestingBuild: Boolean
        get() = isDebugBuild || isKiwi

    /**
     * Independent of flavor, so a register app can also match any flavor.
     */
    val isRegisterApp: Boolean
        get() = applicationIdContains("register")

    var isAppInBackground: Boolean

    private fun applicationIdContains(value: String): Boolean {
        return applicationId.contains(value, ignoreCase = true)
    }

    private fun getBuildFlavor(): BuildFlavor {
        // First match wins, checked in the order dev0, kiwi, dodo: an id like "app.kiwi.dodo" is
        // Kiwi, so isDodo and isDebugBuild are false.
        return when {
            applicationIdContains("dev0") -> BuildFlavor.Dev0
            applicationIdContains("kiwi") -> BuildFlavor.Kiwi
            applicationIdContains("dodo") -> BuildFlavor.Dodo
            else -> BuildFlavor.Unknown
        }
    }
}
