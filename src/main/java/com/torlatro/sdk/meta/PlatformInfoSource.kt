package com.torlatro.sdk.meta

import android.os.Build
import java.util.Locale

/**
 * The raw values that [PlatformInfoFromBuild] reads, taken from [Build] and the default locale.
 */
class PlatformInfoSource(
    val sdkInt: Int = Build.VERSION.SDK_INT,
    val manufacturer: String? = Build.MANUFACTURER,
    val model: String? = Build.MODEL,
    val device: String? = Build.DEVICE,
    val locale: Locale = Locale.getDefault()
)
