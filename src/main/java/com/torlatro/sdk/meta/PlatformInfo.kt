/*
 * Describes the device: API level, name, model, brand, locale, and a minimum-version check.
 */
package com.torlatro.sdk.meta

interface PlatformInfo {
    /**
     * The API level, as text.
     */
    val versionCode: String
    val deviceName: String?
    val deviceModel: String?
    val deviceModelBrand: String?
    val deviceLocale: String

    fun isVersionAtLeast(version: AndroidVersion): Boolean
}
