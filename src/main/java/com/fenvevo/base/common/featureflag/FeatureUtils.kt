/*
 * Reads boolean flags from a dedicated preference store, with false as the default.
 */
package com.fenvevo.base.common.featureflag

import com.fenvevo.base.common.storage.PreferenceStorageBuilder
import javax.inject.Inject

/**
 * Local feature switches, stored by name; a switch never set is off.
 */
class FeatureUtils @Inject constructor(
    preferenceStorageBuilder: PreferenceStorageBuilder,
) {
    /**
     * Built once per instance; every flag lives under its own name in the store called
     * feature_flags.
     */
    private val storage = preferenceStorageBuilder.build("feature_flags")

    fun isFeatureEnabled(name: String): Boolean = storage.getBoolean(name, false)
}
