/*
 * Exposes the user config as a StateFlow, and its companion builds a single shared repository the
 * first time it is asked for one.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow

internal interface UserConfigRepository {

    val config: StateFlow<UserConfig?>

    companion object {

        private var repository: UserConfigRepository? = null

        // Synchronized, so concurrent first calls build only one instance; later calls return the
        // cached one and ignore their userConfig argument.
        @Synchronized
        fun create(userConfig: State<UserConfig?>): UserConfigRepository =
            repository ?: UserConfigRepositoryImpl(
                ioDispatcher = Dispatchers.IO,
                userConfig = userConfig,
            ).also {
                repository = it
            }
    }
}
