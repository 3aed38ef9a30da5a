/*
 * Small holders of a subdomain and a page for analytics events, one per group of screens.
 */
package com.torlatro.sdk.feature.qrc.analytics

/**
 * Where the activation screens' events are filed.
 */
internal data class ActivationAnalyticsConfiguration(val subdomain: String, val page: String)

/**
 * Declared page first, unlike the others, so positional arguments must follow this order.
 */
internal data class PaymentInfoAnalyticsConfiguration(val page: String, val subdomain: String)

internal data class RefundAnalyticsConfiguration(val subdomain: String, val page: String)

/**
 * A payment's events are filed under the [primaryPrefix] and on the page [secondaryPrefix].
 */
internal data class TransactionAnalyticsConfiguration(val primaryPrefix: String, val secondaryPrefix: String) {
    /**
     * These aliases let this class be read by the same names as the other configurations.
     */
    val subdomain: String get() = primaryPrefix
    val page: String get() = secondaryPrefix
}
