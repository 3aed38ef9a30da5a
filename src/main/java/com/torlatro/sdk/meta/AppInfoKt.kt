/*
 * Factory extensions on AppInfo's companion build an AppInfoImpl, using Platform.info unless a
 * PlatformInfo is passed, alongside the user agent template and limits it fills.
 */
package com.torlatro.sdk.meta

import android.content.Context
import kotlin.text.Regex

fun AppInfo.Companion.create(context: Context, deviceId: String): AppInfo = create(context, deviceId, Platform.info)

fun AppInfo.Companion.create(context: Context, deviceId: String, info: PlatformInfo): AppInfo = AppInfoImpl(context, deviceId, info)

internal const val USER_AGENT_TEMPLATE = "SDK/2.38.2 Android/{deviceApiLevel} ({deviceModel}) {appPackage}/{appVersion}"
internal const val APP_VERSION_LIMIT = 24
internal const val APP_PACKAGE_LIMIT = 64
/**
 * Matches runs of anything other than ASCII letters, digits, space, dot, hyphen and underscore.
 */
internal val allowedRegex = Regex("[^A-Za-z0-9 .\\-_]+")
