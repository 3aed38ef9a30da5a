/*
 * Gathers the SDK settings. Kotlin callers use the logging and auth builder blocks, Java callers
 * use build, and features are registered by ID.
 */
package com.torlatro.sdk

import android.content.Context
import com.zalsavel.android.auth.BackendEnvironment
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.features.FeatureConfig

class Configuration(internal val context: Context) {

    internal var logging: LogConfig = LogConfig()

    // Internal configuration calculated values
    internal var debug: Boolean = false
    var isUatMode: Boolean = false
    var isDevMode: Boolean = false
    internal var external: ExternalConfig? = null
    var environment: BackendEnvironment? = null
    internal var deviceId: String? = null

    val features : MutableMap<String, FeatureConf> = mutableMapOf()
    /**
     * Set only by auth or build; reading it before either has run throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var authConfig: AuthConfig

    /**
     * Hidden from Java; each call replaces the previous LogConfig with a fresh one that init has
     * run on.
     */
    @JvmSynthetic
    fun logging(init: LogConfig.() -> Unit) : LogConfig{
        logging = LogConfig().also(init)
        return logging
    }

    @JvmSynthetic
    fun auth(init: AuthConfig.() -> Unit) : AuthConfig{
        authConfig = AuthConfig().also(init)
        return authConfig
    }

    fun addFeature(configuration: FeatureConfig) {
         // A later feature with the same ID replaces the earlier one.
         features[configuration.getID()] = configuration.create()
     }

    fun addFeature(feature: FeatureConf) {
        features[feature.ID] = feature
    }

    companion object {
        @JvmStatic
        fun build(context: Context, auth: AuthConfig, log: LogConfig) : Configuration {
            return Configuration(context).also {
                it.authConfig = auth
                it.logging = log
            }
        }
    }
}
