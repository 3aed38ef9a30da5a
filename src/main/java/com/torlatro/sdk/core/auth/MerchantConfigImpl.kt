/*
 * Exposes the merchant's user config in three ways: a shared observable state, a blocking read and
 * a callback read. Both reads ask [auth] again on every use and convert its result to
 * kotlin.Result.
 */
package com.torlatro.sdk.core.auth

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.extensions.toKotlinResult
import com.zalsavel.android.auth.TorlatroAuth

/**
 * The logged-in merchant's user config.
 */
interface MerchantConfig {
    /**
     * The current user config, null while no one is logged in.
     */
    val userConfigState: State<UserConfig?>

    /**
     * Blocks while the user config is fetched.
     */
    val userConfig: Result<UserConfig>

    val isLoggedIn: Boolean

    fun getUserConfigAsync(onResult: (Result<UserConfig>) -> Unit)
}

/**
 * The merchant config of [auth]. Every instance shares one user config state, the one that
 * follows [auth]'s updates.
 */
internal class MerchantConfigImpl(private val auth: TorlatroAuth) : MerchantConfig {
    /**
     * Locking on the class means that instances built at the same time create only one state. The
     * first instance to get here builds it from its own [auth], and later instances reuse it.
     */
    override val userConfigState: State<UserConfig?> = synchronized(MerchantConfigImpl::class.java) {
        mutableUserConfigState ?: MutableUserConfigState(auth).also { mutableUserConfigState = it }
    }

    override val userConfig: Result<UserConfig>
        get() = auth.getUserConfig().toKotlinResult()

    override val isLoggedIn: Boolean
        get() = auth.isLoggedIn()

    override fun getUserConfigAsync(onResult: (Result<UserConfig>) -> Unit) =
        auth.getUserConfigAsync { onResult(it.toKotlinResult()) }
}
