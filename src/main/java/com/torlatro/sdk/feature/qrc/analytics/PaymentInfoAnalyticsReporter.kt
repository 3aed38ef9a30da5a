/*
 * Sends Gdp analytics events for clicks on the payment info screen's links. The factory chooses
 * page and subdomain from the payment type and throws IllegalArgumentException for Klarna. The
 * private implementation dispatches one event per call under domain APM, with the session UUID and
 * SDK version in the payload. Unlike the activation reporter, no action is deduplicated, and the
 * session id goes under paymentSessionId.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.meta.AppInfo
import java.util.UUID
import org.json.JSONObject

/**
 * These constants are file-private, like the same-named ones in the activation reporter, so each
 * file sends its own values; these values name the info screen.
 */
private const val ACTION_CLICKED_ACTIVATION_GENERAL_TERMS = "ClickedInfoScreenGeneralTerms"
private const val ACTION_CLICKED_ACTIVATION_PAYMENTS_TERMS = "ClickedInfoScreenPaymentTerms"
private const val ACTION_CLICKED_ACTIVATION_PRIVACY_TERMS = "ClickedInfoScreenPrivacyPolicy"
private const val ACTION_CLICKED_ACTIVATION_READ_MORE = "ClickedInfoScreenReadMore"
private const val DOMAIN = "APM"
private const val KEY_SDK_VERSION = "sdkVersionV2"
private const val KEY_SESSION = "paymentSessionId"

interface PaymentInfoAnalyticsReporter {
    fun reportClickedGeneralTerms()
    fun reportClickedPaymentsTerms()
    fun reportClickedPrivacyTerms()
    fun reportClickedReadMore()

    companion object {
    }
}

/**
 * For PayPal, page and subdomain differ only in letter case: page PaypalQRC and subdomain
 * PayPalQRC. Venmo gives VenmoQRC for both.
 */
fun PaymentInfoAnalyticsReporter.Companion.create(
    id: UUID,
    qrcPaymentType: QrcPaymentType,
    appInfo: AppInfo,
    analytics: Analytics
): PaymentInfoAnalyticsReporter {
    val configuration = PaymentInfoAnalyticsConfiguration(
        page = when (qrcPaymentType) {
            QrcPaymentType.PayPal -> "PaypalQRC"
            QrcPaymentType.Venmo -> "VenmoQRC"
            QrcPaymentType.Klarna -> throw IllegalArgumentException("PaymentInfoAnalyticsReporter doesn't handle Klarna yet")
        },
        subdomain = when (qrcPaymentType) {
            QrcPaymentType.PayPal -> "PayPalQRC"
            QrcPaymentType.Venmo -> "VenmoQRC"
            QrcPaymentType.Klarna -> throw IllegalArgumentException("PaymentInfoAnalyticsReporter doesn't handle Klarna yet")
        },
    )

    return PaymentInfoAnalyticsReporterImpl(
        id = id.toString(),
        configuration = configuration,
        appInfo = appInfo,
        analytics = analytics
    )
}

private class PaymentInfoAnalyticsReporterImpl(
    val id: String,
    val configuration: PaymentInfoAnalyticsConfiguration,
    val appInfo: AppInfo,
    val analytics: Analytics
) : PaymentInfoAnalyticsReporter {
    /**
     * putOpt leaves out a null value, so a null sdkVersion drops that key. Each call dispatches,
     * so two taps on a link send two events.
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
}
