/*
 * Describes the host app and SDK, on top of the platform details.
 */
package com.torlatro.sdk.meta

interface AppInfo : PlatformInfo {
    val deviceId: String
    val appVersion: String
    val sdkVersion: String
    val sdkVersionCode: Int
    val appId: String
    val appLocale: String
    val userAgent: String

    companion object
}
