package com.fenvevo.base.network;

import com.fenvevo.base.analytics.observability.exporters.otel.OtelOkhttpFactory;
import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.base.network.helper.BypassSSLHelper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class SSLOkHttpClientFactory {

    private static final int TIMEOUT = 30;

    public static OkHttpClient get(BypassSSLHelper sslHelper, OtelOkhttpFactory otelOkhttpFactory, ConfigProvider configProvider) {
        // All three builder calls take TIMEOUT in seconds, which is 30 each.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .e(TIMEOUT, TimeUnit.SECONDS)
                .j0(TIMEOUT, TimeUnit.SECONDS)
                .Q(TIMEOUT, TimeUnit.SECONDS);
        otelOkhttpFactory.configureOtelInterceptor(builder);
        // This path returns early. The otel interceptor is already attached, but the TLS 1.2 spec,
        // the handshake interceptor and logging are not added.
        if (sslHelper.shouldBypassSSL()) {
            return builder.h0(new OkHttpClient().K()).i(false).c();
        }
        // The connection spec is limited to the single TLS 1.2 version.
        builder.f(Collections.singletonList(new ConnectionSpec.Builder(ConnectionSpec.i)
                .j(TlsVersion.TLS_1_2)
                        .a()))
                .a(new SSLHandShakeInterceptor()).i(false);

        if (!configProvider.isTestingBuild()) {
            configProvider.isSdk();
        } else {
            // The logging interceptor is added only on testing builds.
            LoggingInterceptor.addToBuilder(builder);
        }
        return builder.c();
    }
}
