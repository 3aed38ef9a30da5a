package com.fenvevo.base.network.di;

import G6.b_2;

import H6.a_2;

import com.fenvevo.base.analytics.observability.exporters.otel.OtelOkhttpFactory;
import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.base.network.helper.BypassSSLHelper;

import okhttp3.OkHttpClient;

/**
 * Unlike the no-argument factories, this one holds providers and is not a shared singleton.
 */
public final class HiltBaseNetworkModule_Companion_ProvideOkHttpClientFactory implements a_2<OkHttpClient> {
  private final a_2<BypassSSLHelper> bypassSSLHelperProvider;

  private final a_2<OtelOkhttpFactory> otelOkhttpFactoryProvider;

  private final a_2<ConfigProvider> configProvider;

  @Override
  public OkHttpClient get() {
    // All three providers are resolved again on each call, in argument order, so a new client may
    // be built every time.
    return provideOkHttpClient(bypassSSLHelperProvider.get(), otelOkhttpFactoryProvider.get(), configProvider.get());
  }

  public HiltBaseNetworkModule_Companion_ProvideOkHttpClientFactory(
      a_2<BypassSSLHelper> bypassSSLHelperProvider,
      a_2<OtelOkhttpFactory> otelOkhttpFactoryProvider,
      a_2<ConfigProvider> configProvider) {
    this.bypassSSLHelperProvider = bypassSSLHelperProvider;
    this.otelOkhttpFactoryProvider = otelOkhttpFactoryProvider;
    this.configProvider = configProvider;
  }

  public static HiltBaseNetworkModule_Companion_ProvideOkHttpClientFactory create(
      a_2<BypassSSLHelper> bypassSSLHelperProvider,
      a_2<OtelOkhttpFactory> otelOkhttpFactoryProvider,
      a_2<ConfigProvider> configProvider) {
    // Each call creates a new factory instance around the given providers.
    return new HiltBaseNetworkModule_Companion_ProvideOkHttpClientFactory(bypassSSLHelperProvider, otelOkhttpFactoryProvider, configProvider);
  }

  public static OkHttpClient provideOkHttpClient(BypassSSLHelper bypassSSLHelper,
      OtelOkhttpFactory otelOkhttpFactory, ConfigProvider configProvider) {
    // Client construction is left entirely to the module companion, and its result passes through
    // b_2.c.
    return b_2.c(HiltBaseNetworkModule.Companion.provideOkHttpClient(bypassSSLHelper, otelOkhttpFactory, configProvider));
  }
}
