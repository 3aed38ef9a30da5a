/*
 * Gives Dagger a Factory for Retrofit. Each get call resolves the OkHttpClient and
 * EnvironmentHandler providers and passes both to HiltBaseRetrofitModule's companion, and the
 * result goes through the same non-null check used by the other provides factories.
 */
package com.fenvevo.base.network.di;

import retrofit2.Retrofit;

import dagger.internal.Preconditions;

import dagger.internal.Factory;
import javax.inject.Provider;

import com.fenvevo.base.common.environment.EnvironmentHandler;

import okhttp3.OkHttpClient;

public final class HiltBaseRetrofitModule_Companion_ProvideBaseRetrofitFactory implements Factory<Retrofit> {
  /**
   * Kept as a provider, so the client is only obtained inside get, once per call.
   */
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<EnvironmentHandler> environmentHandlerProvider;

  @Override
  public Retrofit get() {
    // The client is resolved before the environment handler, and both go straight to the companion
    // with no checks here.
    return provideBaseRetrofit(okHttpClientProvider.get(), environmentHandlerProvider.get());
  }

  public HiltBaseRetrofitModule_Companion_ProvideBaseRetrofitFactory(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<EnvironmentHandler> environmentHandlerProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.environmentHandlerProvider = environmentHandlerProvider;
  }

  public static HiltBaseRetrofitModule_Companion_ProvideBaseRetrofitFactory create(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<EnvironmentHandler> environmentHandlerProvider) {
    // A new factory per call, holding exactly the two providers given.
    return new HiltBaseRetrofitModule_Companion_ProvideBaseRetrofitFactory(okHttpClientProvider, environmentHandlerProvider);
  }

  public static Retrofit provideBaseRetrofit(OkHttpClient okHttpClient,
      EnvironmentHandler environmentHandler) {
    // Preconditions.checkNotNullFromProvides throws on null, so a null Retrofit from the companion
    // fails here instead of being injected.
    return Preconditions.checkNotNullFromProvides(HiltBaseRetrofitModule.Companion.provideBaseRetrofit(okHttpClient, environmentHandler));
  }
}
