/*
 * Data class behind UserConfig; equality compares all four fields, including both hash strings,
 * not just the configs.
 */
package com.torlatro.android.entities

internal data class UserConfigImpl(
    override val userInfo: UserInfo,
    override val userInfoHash: String,
    override val transactionConfigHash: String,
    override val transactionConfig: TransactionConfig,
) : UserConfig
