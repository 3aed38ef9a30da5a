package com.fenvevo.base.common.config

/**
 * A subset of build configurations (e.g. applicationId, isInternalBuild).
 */
class BuildConfiguration(
    val applicationId: String,
    val isInternalBuild: Boolean,
    val areEnvironmentChangesAllowed: Boolean,
    val defaultEnvironment: String,
    val isSdk: Boolean,
    val areAppCenterUpdatesEnabled: Boolean,
)
