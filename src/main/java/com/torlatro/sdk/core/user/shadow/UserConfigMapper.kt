/*
 * Builds the user config entity from its shadow. Both hashes are copied unchanged, while user info
 * and transaction config are converted by their own mappers. The constructor creates default
 * mappers, so callers may pass in others.
 */
package com.torlatro.sdk.core.user.shadow

/**
 * Mapper intended to convert [UserConfigShadow] to user config entity User config
 */

internal class UserConfigMapper(
    private val userInfoMapper: UserInfoMapper = UserInfoMapper(),
    private val transactionConfigMapper: TransactionConfigMapper = TransactionConfigMapper()
) {
    /**
     * This method adds no null checks of its own; any handling of missing nested parts is left to
     * the two sub-mappers.
     */
    fun map(from: UserConfigShadow): com.torlatro.android.entities.UserConfig = com.torlatro.android.entities.UserConfig(
        userInfo = userInfoMapper.map(from = from.userInfo),
        userInfoHash = from.userInfoHash,
        transactionConfigHash = from.transactionConfigHash,
        transactionConfig = transactionConfigMapper.map(from = from.transactionConfig)
    )
}
