/*
 * Passes the build's internal flag from ConfigProvider to analytics code, which receives this
 * class by injection.
 */
package com.fenvevo.base.analytics.model

import com.fenvevo.base.common.config.ConfigProvider
import javax.inject.Inject

/**
 * What analytics and observability need to know of the build.
 */
class AppConfiguration @Inject constructor(
    private val configProvider: ConfigProvider,
) {
    fun isInternalBuild(): Boolean = configProvider.isInternalBuild
}
