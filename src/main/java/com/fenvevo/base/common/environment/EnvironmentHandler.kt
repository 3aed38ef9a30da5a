/*
 * Read-only properties give the base URLs and hosts of the backend services, the trace collector
 * address and the cookie-auth allow list. The functions work with environments by string key: they
 * read the saved key, look up an Environment, build a URL for a key and an API type, switch the
 * environment, and list custom entries.
 */
package com.fenvevo.base.common.environment

/**
 * The server environment the app talks to, and the URLs of its services. The environment can be
 * switched where the build allows it.
 */
interface EnvironmentHandler {
    val payPalUrl: String

    val authUrl: String

    val otelCollectorUrl: String

    val apiBaseUrl: String

    val apiTriangleUrl: String

    val apiDashboardUrl: String

    val resetPasswordUrl: String

    val apiGatewayUrl: String

    val salesforceGatewayUrl: String

    val payoutSettingsApiUrl: String

    val payoutSettingsEdgeUrl: String

    val feesCalculatorUrl: String

    val hardwareUrl: String

    val zReportsBffUrl: String

    val fleetUrl: String

    val referralsUrl: String

    val secureGrpcConnection: Boolean

    val receiptsUrl: String

    val autoReceiptsUrl: String

    val fleetBaseUrl: String

    val cookieAuthWhiteListedUrls: Array<String>

    val payoutReportsUrl: String

    val environmentName: String

    val cardHost: String

    val websiteBackendApiUrl: String

    val paymentsRegistryUrl: String

    val marketplaceUrl: String

    val supportApiUrl: String

    val onlineStoreAdminApiUrl: String

    val billingSubscriptionsApiUrl: String

    fun getSavedEnvironment(): String

    fun getEnvironment(environmentKey: String): Environment

    /**
     * Takes the environment as a plain string, so the URL can be built for any key, not only the
     * current one.
     */
    fun getAPIUrlForEnvironment(environment: String, apiType: String): String

    fun setEnvironment(environmentKey: String)

    /**
     * Null and an empty map are different results; callers must check for null before iterating.
     */
    fun getCustomEnvironments(): Map<String, Environment>?

    fun getShopBaseUrl(): String
}
