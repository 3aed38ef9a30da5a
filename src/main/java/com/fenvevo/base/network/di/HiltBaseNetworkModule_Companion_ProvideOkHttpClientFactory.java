/*
 * Adapts the OkHttpClient provision of HiltBaseNetworkModule's companion to Dagger's Factory
 * interface. The three providers passed at construction are resolved on each get call, in the
 * order SSL bypass helper, telemetry factory, config, and their values go to the static
 * provideOkHttpClient. That static method also lets a caller that already holds the three
 * dependencies build a client directly, skipping the providers.
 */
package com.fenvevo.base.network.di;

import dagger.internal.Preconditions;

import dagger.internal.Factory;
import javax.inject.Provider;

import com.fenvevo.base.analytics.observability.exporters.otel.OtelOkhttpFactory;
import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.base.network.helper.BypassSSLHelper;

import okhttp3.OkHttpClient;

public final class HiltBaseNetworkModule_Companion_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  /**
   * Providers are stored rather than values, so no dependency is resolved until get runs.
   */
  private final Provider<BypassSSLHelper> bypassSSLHelperProvider;

  private final Provider<OtelOkhttpFactory> otelOkhttpFactoryProvider;

  private final Provider<ConfigProvider> configProvider;

  @Override
  public OkHttpClient get() {
    // This class keeps no client, so every get call repeats the companion call with freshly
    // resolved arguments.
    return provideOkHttpClient(bypassSSLHelperProvider.get(), otelOkhttpFactoryProvider.get(), configProvider.get());
  }

  public HiltBaseNetworkModule_Companion_ProvideOkHttpClientFactory(
      Provider<BypassSSLHelper> bypassSSLHelperProvider,
      Provider<OtelOkhttpFactory> otelOkhttpFactoryProvider,
      Provider<ConfigProvider> configProvider) {
    this.bypassSSLHelperProvider = bypassSSLHelperProvider;
    this.otelOkhttpFactoryProvider = otelOkhttpFactoryProvider;
    this.configProvider = configProvider;
  }

  /**
   * Unlike the holder-based factories, this one carries providers, so every create call returns a
   * new factory bound to them.
   */
  public static HiltBaseNetworkModule_Companion_ProvideOkHttpClientFactory create(
      Provider<BypassSSLHelper> bypassSSLHelperProvider,
      Provider<OtelOkhttpFactory> otelOkhttpFactoryProvider,
      Provider<ConfigProvider> configProvider) {
    return new HiltBaseNetworkModule_Companion_ProvideOkHttpClientFactory(bypassSSLHelperProvider, otelOkhttpFactoryProvider, configProvider);
  }

  public static OkHttpClient provideOkHttpClient(BypassSSLHelper bypassSSLHelper,
      OtelOkhttpFactory otelOkhttpFactory, ConfigProvider configProvider) {
    // Client construction is left entirely to the module companion, and its result passes through
    // Preconditions.checkNotNullFromProvides.
    return Preconditions.checkNotNullFromProvides(HiltBaseNetworkModule.Companion.provideOkHttpClient(bypassSSLHelper, otelOkhttpFactory, configProvider));
  }
}
