/*
 * Resolves backend URLs and a gRPC security flag for one named environment and exposes them as
 * mutable properties. The environment key comes from storage, or from the config default when
 * storage holds none. getEnvironment first looks for the key in a serialized map of custom
 * environments in the cache directory. Otherwise it builds an Environment from string and boolean
 * resources whose names combine the key and a suffix. setUrls copies an Environment into the
 * properties, once from init and again on each setEnvironment call.
 */
package com.fenvevo.base.common.environment

import android.content.Context
import com.fenvevo.base.common.config.ConfigProvider
import java.io.File
import java.io.FileInputStream
import java.io.ObjectInputStream
import javax.inject.Inject

/**
 * init assigns every lateinit property through setUrls, so once construction finishes, reading any
 * of them cannot throw UninitializedPropertyAccessException.
 */
@Suppress("UNNECESSARY_LATEINIT")
class EnvironmentProvider
@Inject
constructor(
    private val context: Context,
    private val configProvider: ConfigProvider,
    private val environmentStorage: EnvironmentStorage,
) : EnvironmentHandler {

    override lateinit var payPalUrl: String

    override lateinit var authUrl: String

    override lateinit var otelCollectorUrl: String

    override lateinit var apiBaseUrl: String

    override lateinit var apiTriangleUrl: String

    override lateinit var apiDashboardUrl: String

    override lateinit var resetPasswordUrl: String

    override lateinit var apiGatewayUrl: String

    override lateinit var salesforceGatewayUrl: String

    override lateinit var payoutSettingsApiUrl: String

    override lateinit var payoutSettingsEdgeUrl: String

    override lateinit var feesCalculatorUrl: String

    override lateinit var hardwareUrl: String

    override lateinit var zReportsBffUrl: String

    override lateinit var fleetUrl: String

    override lateinit var referralsUrl: String

    // Starts false and is overwritten by setUrls from the environment's resource or custom value.
    override var secureGrpcConnection: Boolean = false

    override lateinit var receiptsUrl: String

    override lateinit var autoReceiptsUrl: String

    override lateinit var fleetBaseUrl: String

    // Holds the dashboard and fees calculator URLs and is rebuilt on every setUrls call.
    override lateinit var cookieAuthWhiteListedUrls: Array<String>

    override lateinit var payoutReportsUrl: String

    override lateinit var environmentName: String

    override lateinit var cardHost: String

    override lateinit var websiteBackendApiUrl: String

    override lateinit var paymentsRegistryUrl: String

    override lateinit var marketplaceUrl: String

    override lateinit var supportApiUrl: String

    override lateinit var onlineStoreAdminApiUrl: String

    override lateinit var billingSubscriptionsApiUrl: String

    // Only init reads this, so later setEnvironment calls do not change it; the current key lives
    // in environmentName.
    private val environmentKey: String by lazy {
        getSavedEnvironment()
    }

    private val environment: Environment by lazy {
        getEnvironment(environmentKey)
    }

    // This block must stay below both lazy declarations; declared earlier, it would run before
    // their delegates exist and fail with a NullPointerException.
    init {
        setUrls(environment)
    }

    // A stored name wins; null falls back to the configured default.
    override fun getSavedEnvironment(): String =
        environmentStorage.environmentName ?: configProvider.defaultEnvironment

    // getIdentifier returns 0 for an unknown name, and getBoolean(0) then throws
    // Resources.NotFoundException.
    private fun getSettingForEnvironment(environmentName: String, setting: String): Boolean {
        val settingResId = getSettingResIdForEnvironment(environmentName, setting)
        return context.resources.getBoolean(settingResId)
    }

    private fun getSettingResIdForEnvironment(environmentName: String, setting: String): Int {
        // A fully qualified name, so getIdentifier gets null type and package; package com.x, key
        // stage and setting grpc_connection_secure give com.x:bool/stage_grpc_connection_secure.
        val settingName = String.format(
            "%s:%s/%s_%s",
            context.packageName,
            "bool",
            environmentName,
            setting,
        )
        return context.resources.getIdentifier(settingName, null, null)
    }

    private fun getURLResIdForEnvironment(environmentName: String, suffix: String): Int {
        // Same scheme with type string and a fixed prefix; key stage and suffix api produce a name
        // ending in _stage_api.
        val resourceName = String.format(
            "%s:%s/sumup_url_%s_%s",
            context.packageName,
            "string",
            environmentName,
            suffix,
        )
        return context.resources.getIdentifier(resourceName, null, null)
    }

    override fun getEnvironment(environmentKey: String): Environment {
        val customEnvironments = getCustomEnvironments()
        // A custom entry replaces the whole resource-based environment, including the gRPC flag.
        if (customEnvironments?.containsKey(environmentKey) == true) {
            return customEnvironments[environmentKey]!!
        }

        val apiUrl = getAPIUrlForEnvironment(environmentKey, "api")
        val hardwareUrl = getAPIUrlForEnvironment(environmentKey, "hardware_mobile_edge")
        val dashboardUrl = getAPIUrlForEnvironment(environmentKey, "dashboard")
        val fleetBaseUrl = getAPIUrlForEnvironment(environmentKey, "fleet_base_url")
        val cardHost = getAPIUrlForEnvironment(environmentKey, "card")
        // This one setting is a boolean resource, not a URL string.
        val isGrpcSecureConnection =
            getSettingForEnvironment(environmentKey, "grpc_connection_secure")
        val apiGatewayUrl = getAPIUrlForEnvironment(environmentKey, "api_gateway")
        val salesforceGatewayUrl = getAPIUrlForEnvironment(environmentKey, "salesforce_gateway")
        val paymentRegistryUrl = getAPIUrlForEnvironment(environmentKey, "payments_registry")
        val referralsUrl = getAPIUrlForEnvironment(environmentKey, "referrals")
        val feesCalculatorUrl = getAPIUrlForEnvironment(environmentKey, "fees_calculator")
        val receiptsUrl = getAPIUrlForEnvironment(environmentKey, "receipts")
        val autoReceiptsUrl = getAPIUrlForEnvironment(environmentKey, "auto_receipts")
        val marketplaceUrl = getAPIUrlForEnvironment(environmentKey, "marketplace")
        val supportApiUrl = getAPIUrlForEnvironment(environmentKey, "support_api")
        val onlineStoreAdminApiUrl = getAPIUrlForEnvironment(environmentKey, "online_store_admin")
        val fleetUrl = getAPIUrlForEnvironment(environmentKey, "fleet")
        val zReportsBffUrl = getAPIUrlForEnvironment(environmentKey, "z_reports_bff")
        val payoutSettingsApiUrl = getAPIUrlForEnvironment(environmentKey, "payout_settings")
        val otelCollectorUrl = getAPIUrlForEnvironment(environmentKey, "otel_collector")
        val authUrl = getAPIUrlForEnvironment(environmentKey, "auth")
        val payPalUrl = getAPIUrlForEnvironment(environmentKey, "paypal")
        val websiteBackendApiUrl = getAPIUrlForEnvironment(environmentKey, "website_backend")
        val payoutReportsUrl = getAPIUrlForEnvironment(environmentKey, "payout_reports")
        val payoutSettingsEdgeUrl = getAPIUrlForEnvironment(environmentKey, "payout_settings_edge")
        val billingSubscriptionsApiUrl = getAPIUrlForEnvironment(environmentKey, "billing_subscriptions_api")

        // Arguments are positional, so their order must match Environment's constructor; swapping
        // two String URLs would still compile.
        return Environment(
            environmentKey,
            apiUrl,
            hardwareUrl,
            dashboardUrl,
            fleetBaseUrl,
            cardHost,
            isGrpcSecureConnection,
            apiGatewayUrl,
            salesforceGatewayUrl,
            paymentRegistryUrl,
            referralsUrl,
            feesCalculatorUrl,
            receiptsUrl,
            autoReceiptsUrl,
            marketplaceUrl,
            supportApiUrl,
            onlineStoreAdminApiUrl,
            fleetUrl,
            zReportsBffUrl,
            payoutSettingsApiUrl,
            otelCollectorUrl,
            authUrl,
            payPalUrl,
            websiteBackendApiUrl,
            payoutReportsUrl,
            payoutSettingsEdgeUrl,
            billingSubscriptionsApiUrl,
        )
    }

    override fun getAPIUrlForEnvironment(environment: String, apiType: String): String {
        val resId = getURLResIdForEnvironment(environment, apiType)
        // With resId 0 (no such resource), getString throws Resources.NotFoundException, so every
        // suffix must exist for every non-custom key.
        return context.getString(resId)
    }

    override fun setEnvironment(environmentKey: String) {
        // This throws IllegalStateException before anything is stored or changed.
        check(configProvider.areEnvironmentChangesAllowed) { "Environment changes not allowed" }
        // The key is saved before it is resolved, so if resolution throws, storage holds the new
        // key while the properties keep the old values.
        environmentStorage.environmentName = environmentKey
        setUrls(getEnvironment(environmentKey))
    }

    // Returns null when the file is missing or reading fails, and callers then fall back to
    // resources.
    override fun getCustomEnvironments(): Map<String, Environment>? {
        val customEnumsFile = File(context.cacheDir, "custom_environments")

        if (!customEnumsFile.exists()) {
            return null
        }

        var fis: FileInputStream? = null
        var ois: ObjectInputStream? = null

        return try {
            fis = FileInputStream(customEnumsFile.path)
            ois = ObjectInputStream(fis)

            // Only the cast to Map is checked at runtime; wrong key or value types surface later
            // as ClassCastException at the point of use.
            @Suppress("UNCHECKED_CAST")
            ois.readObject() as Map<String, Environment>
        } catch (ex: Exception) {
            // Any read or deserialization error is printed and swallowed here.
            ex.printStackTrace()
            null
        } finally {
            // Each close has its own try, so a failure closing the file stream still lets the
            // object stream close.
            try {
                fis?.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            try {
                ois?.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private fun setUrls(environment: Environment) {
        environmentName = environment.name
        apiBaseUrl = environment.apiUrl + "api/0.1/"
        apiTriangleUrl = environment.apiUrl
        hardwareUrl = environment.hardwareUrl

        apiDashboardUrl = environment.dashboardUrl
        fleetBaseUrl = environment.fleetBaseUrl
        cardHost = environment.cardHost
        secureGrpcConnection = environment.isGrpcSecureConnection
        apiGatewayUrl = environment.apiGatewayUrl
        salesforceGatewayUrl = environment.salesforceGatewayUrl
        paymentsRegistryUrl = environment.paymentsRegistryUrl
        referralsUrl = environment.referralsUrl
        feesCalculatorUrl = environment.feesCalculatorUrl
        receiptsUrl = environment.receiptsUrl
        autoReceiptsUrl = environment.autoReceiptsUrl
        marketplaceUrl = environment.marketplaceUrl
        supportApiUrl = environment.supportApiUrl
        onlineStoreAdminApiUrl = environment.onlineStoreAdminApiUrl
        fleetUrl = environment.fleetUrl
        zReportsBffUrl = environment.zReportsBffUrl
        payoutSettingsApiUrl = environment.payoutSettingsApiUrl
        otelCollectorUrl = environment.otelCollectorUrl
        authUrl = environment.authUrl
        resetPasswordUrl = environment.dashboardUrl + "reset_password"

        payPalUrl = environment.payPalUrl
        websiteBackendApiUrl = environment.websiteBackendApiUrl
        payoutReportsUrl = environment.payoutReportsUrl
        payoutSettingsEdgeUrl = environment.payoutSettingsEdgeApiUrl
        billingSubscriptionsApiUrl = environment.billingSubscriptionsApiUrl
        // This must follow the assignments above, because it reads the new apiDashboardUrl and
        // feesCalculatorUrl.
        cookieAuthWhiteListedUrls = arrayOf(apiDashboardUrl, feesCalculatorUrl)
    }

    // The dashboard resource is looked up again by environmentName rather than read from
    // apiDashboardUrl, so a custom environment whose name has no matching string resource makes
    // this throw.
    override fun getShopBaseUrl() = getAPIUrlForEnvironment(
        environmentName,
        "dashboard",
    )
}
