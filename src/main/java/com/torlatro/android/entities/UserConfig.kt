/*
 * Joins user info and transaction config, each with a hash. The companion's operator invoke builds
 * a UserConfigImpl.
 */
package com.torlatro.android.entities

/**
 * The configuration of the logged-in user: who they are and how they may take payments. The hashes
 * change whenever the backend changes the matching part.
 */
interface UserConfig {
    val userInfo: UserInfo
    val userInfoHash: String
    val transactionConfigHash: String
    val transactionConfig: TransactionConfig

    /**
     * The two hashes are adjacent String parameters, so named arguments guard against swapping
     * them.
     */
    companion object {
        operator fun invoke(
            userInfo: UserInfo,
            userInfoHash: String,
            transactionConfigHash: String,
            transactionConfig: TransactionConfig,
        ): UserConfig = UserConfigImpl(userInfo, userInfoHash, transactionConfigHash, transactionConfig)
    }
}
