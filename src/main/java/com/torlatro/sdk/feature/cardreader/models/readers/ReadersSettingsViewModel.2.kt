package com.torlatro.sdk.feature.cardreader.models.readers

import com.torlatro.sdk.commons.util.Log

/**
 * Built once on first read; every later access reuses this tagged logger.
 */
val Log.Companion.ReadersSettingsViewModel: Log by lazy { Log.get("ReadersSettingsViewModel") }
