package com.torlatro.sdk.core.log

import com.torlatro.android.entities.UserConfig

/**
 * What a log may tell of a user config: its hashes, not the user's data.
 */
fun UserConfig?.toLog(): String =
    this?.let { "UserConfig(userInfoHash=$userInfoHash, transactionConfigHash=$transactionConfigHash)" } ?: "null"
