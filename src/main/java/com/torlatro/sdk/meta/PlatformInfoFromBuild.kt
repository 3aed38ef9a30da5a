/*
 * Reads the raw build values once, at construction; only the version check consults the source
 * again.
 */
package com.torlatro.sdk.meta

internal class PlatformInfoFromBuild(private val source: PlatformInfoSource) : PlatformInfo {
    override val versionCode: String = source.sdkInt.toString()
    override val deviceName: String? = source.device
    override val deviceModel: String? = source.model
    /**
     * Manufacturer and model are joined with a space and nulls skipped: M with null gives "M", and
     * both null give null.
     */
    override val deviceModelBrand: String? = listOfNotNull(source.manufacturer, source.model).joinToString(" ").ifBlank { null }
    override val deviceLocale: String = source.locale.toString()

    override fun isVersionAtLeast(version: AndroidVersion): Boolean = source.sdkInt >= version.apiLevel
}
