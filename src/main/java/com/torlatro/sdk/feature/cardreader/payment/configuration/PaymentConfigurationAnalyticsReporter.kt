/*
 * Reports a change between two configuration states of a reader model to analytics. The companion
 * works as a factory.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

interface PaymentConfigurationAnalyticsReporter {

    fun report(
        readerModel: ReaderModel,
        oldState: PaymentConfigurationManager.State.HasConfiguration,
        newState: PaymentConfigurationManager.State.HasConfiguration
    )

    /**
     * Because the companion implements a function type,
     * PaymentConfigurationAnalyticsReporter(analytics) can be called directly to build the
     * implementation.
     */
    companion object : (Analytics) -> PaymentConfigurationAnalyticsReporter {
        override fun invoke(analytics: Analytics): PaymentConfigurationAnalyticsReporter {
            return PaymentConfigurationAnalyticsReporterImpl(analytics)
        }
    }
}
