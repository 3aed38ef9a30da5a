/*
 * Turns activation-screen events into Gdp analytics events dispatched through Analytics. The
 * factory picks a subdomain and page from the payment type. It passes them, with the session UUID
 * as text, to a private implementation whose report method builds every event with domain APM and
 * a JSON payload holding session id and SDK version. Screen open and close, carousel progress, the
 * details sheet, completion and the feature-flag case are sent at most once per reporter through a
 * set of already sent actions. Clicks, toggles and error reasons are sent on every call.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.qrc.activation.QrcActivationFailureReason
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.meta.AppInfo
import java.util.UUID
import org.json.JSONObject

private const val ACTION_ACTIVATION_COMPLETED = "ViewedActivationCompleted"
private const val ACTION_BACKEND = "ViewedBackendError"
private const val ACTION_CLICKED_ACTIVATE_BUTTON = "ClickedActivateButton"
private const val ACTION_CLICKED_ACTIVATION_GENERAL_TERMS = "ClickedActivationGeneralTerms"
private const val ACTION_CLICKED_ACTIVATION_PAYMENTS_TERMS = "ClickedActivationPaymentTerms"
private const val ACTION_CLICKED_ACTIVATION_PRIVACY_TERMS = "ClickedActivationPrivacyPolicy"
private const val ACTION_CLICKED_ACTIVATION_READ_MORE = "ClickedActivationReadMore"
private const val ACTION_CLIENT_ERROR = "ViewedClientError"
private const val ACTION_CLOSED_ACTIVATION_SCREEN = "ClosedActivationScreen"
private const val ACTION_FEATURE_NOT_ENABLED = "ViewedFeatureNotEnabled"
private const val ACTION_NETWORK_ERROR = "ViewedNetworkError"
private const val ACTION_NO_LOCATION_AVAILABLE = "ViewedNoLocationAvailable"
private const val ACTION_NO_NETWORK_CONNECTION = "ViewedNoNetworkConnection"
private const val ACTION_SELLER_DATA_ERROR = "ViewedSellerDataError"
private const val ACTION_STARTED_CAROUSEL_SCROLL = "StartedActivationCarouselScrolling"
private const val ACTION_TOGGLED_OFF = "ToggledOff"
private const val ACTION_TOGGLED_ON = "ToggledOn"
private const val ACTION_VIEWED_ACTIVATION_DETAILS = "ViewedActivationDetails"
private const val ACTION_VIEWED_ACTIVATION_SCREEN = "ViewedActivationScreen"
private const val ACTION_VIEWED_CAROUSED_LAST_PAGE = "ViewedActivationCarouselLastPage"
private const val DOMAIN = "APM"
private const val KEY_SDK_VERSION = "sdkVersionV2"
/**
 * Every event from one reporter carries the same UUID text under this key.
 */
private const val KEY_SESSION = "activationSessionId"

interface ActivationAnalyticsReporter {
    fun reportActivationCompleted()
    fun reportActivationError(reason: QrcActivationFailureReason)
    fun reportClickedActivate()
    fun reportClickedGeneralTerms()
    fun reportClickedPaymentsTerms()
    fun reportClickedPrivacyTerms()
    fun reportClickedReadMore()
    fun reportFeatureFlagMissing()
    fun reportReportBottomSheetExpanded()
    fun reportScreenClosed()
    fun reportScreenOpen()
    fun reportShowPagerLastPage()
    fun reportStartPagerScroll()
    fun reportToggled(enabled: Boolean)

    /**
     * The empty companion lets the create extension below be called as
     * ActivationAnalyticsReporter.create(...).
     */
    companion object {}
}

/**
 * Builds a reporter for PayPal or Venmo. For example, Venmo gives subdomain VenmoQRC and page
 * VenmoQRCActivation. Klarna throws IllegalArgumentException while the subdomain is chosen, before
 * any reporter exists.
 */
fun ActivationAnalyticsReporter.Companion.create(
    id: UUID,
    qrcPaymentType: QrcPaymentType,
    appInfo: AppInfo,
    analytics: Analytics
): ActivationAnalyticsReporter {
    val configuration = ActivationAnalyticsConfiguration(
        subdomain = when (qrcPaymentType) {
            QrcPaymentType.PayPal -> "PaypalQRC"
            QrcPaymentType.Venmo -> "VenmoQRC"
            QrcPaymentType.Klarna -> throw IllegalArgumentException("ActivationAnalyticsReporter doesn't handle Klarna yet")
        },
        page = when (qrcPaymentType) {
            QrcPaymentType.PayPal -> "PayPalQRCActivation"
            QrcPaymentType.Venmo -> "VenmoQRCActivation"
            QrcPaymentType.Klarna -> throw IllegalArgumentException("ActivationAnalyticsReporter doesn't handle Klarna yet")
        },
    )

    return ActivationAnalyticsReporterImpl(
        id = id.toString(),
        configuration = configuration,
        appInfo = appInfo,
        analytics = analytics
    )
}

/**
 * Maps each failure reason to the action sent for it. Some names differ from the reason:
 * NotAuthenticated is sent as ViewedClientError and TechnicalError as ViewedSellerDataError. The
 * when has no else branch, so a new reason must be mapped here before it compiles.
 */
private fun QrcActivationFailureReason.toErrorAction() = when (this) {
    QrcActivationFailureReason.BackendError -> ACTION_BACKEND
    QrcActivationFailureReason.FeatureNotEnabled -> ACTION_FEATURE_NOT_ENABLED
    QrcActivationFailureReason.LocationFetchFailed -> ACTION_NO_LOCATION_AVAILABLE
    QrcActivationFailureReason.NetworkError -> ACTION_NETWORK_ERROR
    QrcActivationFailureReason.NotAuthenticated -> ACTION_CLIENT_ERROR
    QrcActivationFailureReason.TechnicalError -> ACTION_SELLER_DATA_ERROR
}

private class ActivationAnalyticsReporterImpl(
    val id: String,
    val configuration: ActivationAnalyticsConfiguration,
    val appInfo: AppInfo,
    val analytics: Analytics
) : ActivationAnalyticsReporter {

    // Actions that are reported at most once per reporter
    val reportedSet = mutableSetOf<String>()

    /**
     * Dispatches one event and does no dedupe itself, so send-once callers check reportedSet
     * first. putOpt skips an entry whose value is null, so a null sdkVersion leaves that key out.
     */
    fun report(action: String) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN,
                configuration.subdomain,
                configuration.page,
                action,
                JSONObject().apply {
                    putOpt(KEY_SESSION, id)
                    putOpt(KEY_SDK_VERSION, appInfo.sdkVersion)
                }
            )
        )
    }

    override fun reportActivationCompleted() {
        // Set.add returns true only the first time an action is added, so later calls send
        // nothing. The set is never cleared, so the limit lasts for the reporter's life.
        if (reportedSet.add(ACTION_ACTIVATION_COMPLETED)) {
            report(ACTION_ACTIVATION_COMPLETED)
        }
    }

    override fun reportActivationError(reason: QrcActivationFailureReason) {
        // This path is never deduplicated. FeatureNotEnabled here still sends
        // ViewedFeatureNotEnabled after reportFeatureFlagMissing has marked it, because this path
        // neither checks nor adds to reportedSet.
        report(reason.toErrorAction())
    }

    override fun reportClickedActivate() {
        report(ACTION_CLICKED_ACTIVATE_BUTTON)
    }

    override fun reportClickedGeneralTerms() {
        report(ACTION_CLICKED_ACTIVATION_GENERAL_TERMS)
    }

    override fun reportClickedPaymentsTerms() {
        report(ACTION_CLICKED_ACTIVATION_PAYMENTS_TERMS)
    }

    override fun reportClickedPrivacyTerms() {
        report(ACTION_CLICKED_ACTIVATION_PRIVACY_TERMS)
    }

    override fun reportClickedReadMore() {
        report(ACTION_CLICKED_ACTIVATION_READ_MORE)
    }

    override fun reportFeatureFlagMissing() {
        // Shares its action with reportActivationError, but only this path records the action in
        // reportedSet.
        if (reportedSet.add(ACTION_FEATURE_NOT_ENABLED)) {
            report(ACTION_FEATURE_NOT_ENABLED)
        }
    }

    override fun reportReportBottomSheetExpanded() {
        if (reportedSet.add(ACTION_VIEWED_ACTIVATION_DETAILS)) {
            report(ACTION_VIEWED_ACTIVATION_DETAILS)
        }
    }

    override fun reportScreenClosed() {
        if (reportedSet.add(ACTION_CLOSED_ACTIVATION_SCREEN)) {
            report(ACTION_CLOSED_ACTIVATION_SCREEN)
        }
    }

    override fun reportScreenOpen() {
        if (reportedSet.add(ACTION_VIEWED_ACTIVATION_SCREEN)) {
            report(ACTION_VIEWED_ACTIVATION_SCREEN)
        }
    }

    override fun reportShowPagerLastPage() {
        if (reportedSet.add(ACTION_VIEWED_CAROUSED_LAST_PAGE)) {
            report(ACTION_VIEWED_CAROUSED_LAST_PAGE)
        }
    }

    override fun reportStartPagerScroll() {
        if (reportedSet.add(ACTION_STARTED_CAROUSEL_SCROLL)) {
            report(ACTION_STARTED_CAROUSEL_SCROLL)
        }
    }

    override fun reportToggled(enabled: Boolean) {
        // Sent on every call, so toggling on, off, on yields three events: ToggledOn, ToggledOff,
        // ToggledOn.
        report(if (enabled) ACTION_TOGGLED_ON else ACTION_TOGGLED_OFF)
    }
}
