package com.torlatro.sdk.features

/**
 * A feature of the SDK, registered in the [com.torlatro.sdk.Configuration] under its [ID] and
 * started and stopped with the SDK.
 */
interface FeatureConf {
    val ID: String

    fun start()

    fun stop()
}

/**
 * Makes a feature; a configuration registers what [create] returns under [getID].
 */
interface FeatureConfig {
    fun getID(): String

    fun create(): FeatureConf
}
