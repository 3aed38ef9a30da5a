/*
 * Exposes the build-time values of a BuildConfiguration through the ConfigProvider interface,
 * copying each once at construction, plus one mutable background flag.
 */
package com.fenvevo.base.common.config

import javax.inject.Inject

class AppConfigProvider @Inject constructor(
    buildConfiguration: BuildConfiguration,
) : ConfigProvider {

    override val applicationId: String = buildConfiguration.applicationId
    override val isInternalBuild: Boolean = buildConfiguration.isInternalBuild
    override val isSdk: Boolean = buildConfiguration.isSdk
    override val areEnvironmentChangesAllowed = buildConfiguration.areEnvironmentChangesAllowed
    override val defaultEnvironment = buildConfiguration.defaultEnvironment
    override val areAppCenterUpdatesEnabled = buildConfiguration.areAppCenterUpdatesEnabled
    /**
     * Only mutable member; it starts false and is changed by callers, not by the build
     * configuration.
     */
    override var isAppInBackground = false
}
