/*
 * Satisfies OtelOkhttpFactory for injection and leaves each OkHttpClient builder passed to it
 * unchanged, so no interceptor is added.
 */
package com.fenvevo.merchant.reader.tracking.stub

import com.fenvevo.base.analytics.observability.exporters.otel.OtelOkhttpFactory
import javax.inject.Inject
import okhttp3.OkHttpClient

class OtelOkhttpFactoryStub @Inject constructor() : OtelOkhttpFactory {
    override fun configureOtelInterceptor(builder: OkHttpClient.Builder) {
        // Stub implementation: do nothing
    }
}
