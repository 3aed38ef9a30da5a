/*
 * Sends each refund analytics event through Analytics as a Gdp event under the APM domain, using
 * the subdomain and page chosen at creation and a fixed action name for each method.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.meta.AppInfo

import org.json.JSONObject

internal class RefundAnalyticsReporterImpl(
    private val id: String,
    private val configuration: RefundAnalyticsConfiguration,
    private val appInfo: AppInfo,
    private val analytics: Analytics,
) : RefundAnalyticsReporter {
    /**
     * Every event carries the refund session id and the SDK version. putOpt leaves out a key whose
     * value is null, so a null sdkVersion is simply omitted.
     */
    private fun report(action: String) {
        val data = JSONObject()
        data.putOpt("refundSessionId", id)
        data.putOpt("sdkVersionV2", appInfo.sdkVersion)
        analytics.dispatch(Gdp.Event("APM", configuration.subdomain, configuration.page, action, data))
    }

    override fun reportViewedNetworkError() = report("ViewedNetworkError")
    override fun reportViewedBackendError() = report("ViewedBackendError")
    override fun reportViewedSellerDataError() = report("ViewedSellerDataError")
    override fun reportViewedClientError() = report("ViewedClientError")
    override fun reportViewedRefundInfo() = report("ViewedRefundInfo")
    override fun reportViewedRefund() = report("ViewedRefund")
    override fun reportCancelledRefund() = report("CancelledRefund")
}
