/*
 * Builds an OkHttpClient with 30-second connect, write and read timeouts and the interceptor set
 * up by otelOkhttpFactory. When sslHelper asks for a bypass it returns early; otherwise it
 * restricts connections to TLS 1.2, adds SSLHandShakeInterceptor and, in testing builds only,
 * LoggingInterceptor.
 */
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
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS);
        // Runs before the branch, so the client from either return path carries this setup.
        otelOkhttpFactory.configureOtelInterceptor(builder);
        if (sslHelper.shouldBypassSSL()) {
            // The bypass client takes its hostname verifier from a default OkHttpClient and gets
            // neither the TLS 1.2 spec nor SSLHandShakeInterceptor.
            return builder.hostnameVerifier(new OkHttpClient().hostnameVerifier()).retryOnConnectionFailure(false).build();
        }
        // MODERN_TLS narrowed to TLS 1.2 alone; connection-failure retries are disabled here as in
        // the bypass branch.
        builder.connectionSpecs(Collections.singletonList(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                        .build()))
                .addInterceptor(new SSLHandShakeInterceptor()).retryOnConnectionFailure(false);

        // LoggingInterceptor is attached only when isTestingBuild is true.
        if (!configProvider.isTestingBuild()) {
            configProvider.isSdk();
        } else {
            LoggingInterceptor.addToBuilder(builder);
        }
        return builder.build();
    }
}
