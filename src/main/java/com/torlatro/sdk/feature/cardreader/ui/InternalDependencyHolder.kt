/*
 * Gives internal code the translations, analytics reporter and user configuration repository
 * without passing them through constructors. CardReaderFeatureImpl implements it, and instance
 * returns the shared delegate or throws when the feature is not initialized.
 */
package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.UserConfigRepository
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter

internal interface InternalDependencyHolder {
    val translations: Translations
    val analyticsReporter: InternalAnalyticsReporter
    val userConfigRepository: UserConfigRepository

    companion object {
        val instance: InternalDependencyHolder get() = delegate ?: throw CardReaderFeatureNotInitializedException()
    }
}
