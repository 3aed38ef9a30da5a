/*
 * Keeps shared auth state in volatile top-level properties and converts AppInfo into a ClientInfo.
 */
package com.torlatro.sdk.core.auth

import androidx.lifecycle.MutableLiveData
import com.zalsavel.android.auth.dto.ClientInfo
import com.torlatro.sdk.meta.AppInfo
import java.util.LinkedHashSet

@Volatile
internal var mutableUserConfigState: MutableUserConfigState? = null

@Volatile
internal var publicApis: MutableSet<MutableLiveData<User.AuthState>> = LinkedHashSet()

/**
 * A null device name or model becomes an empty string, and the platform is always "ANDROID".
 */
fun AppInfo.toClientInfo() = ClientInfo(
    deviceName ?: "",
    deviceModel ?: "",
    "ANDROID",
    deviceLocale,
    "",
    versionCode,
    appVersion,
    "",
    deviceId
)
