package com.fenvevo.base.network.di;

import A7.t_2;

import G6.b_2;

import H6.a_2;

import com.fenvevo.base.common.environment.EnvironmentHandler;

import okhttp3.OkHttpClient;

public final class HiltBaseRetrofitModule_Companion_ProvideBaseRetrofitFactory implements a_2<t_2> {
  private final a_2<OkHttpClient> okHttpClientProvider;

  private final a_2<EnvironmentHandler> environmentHandlerProvider;

  @Override
  public t_2 get() {
    // Both providers are resolved on every call, the client first and then the environment
    // handler.
    return provideBaseRetrofit(okHttpClientProvider.get(), environmentHandlerProvider.get());
  }

  public HiltBaseRetrofitModule_Companion_ProvideBaseRetrofitFactory(
      a_2<OkHttpClient> okHttpClientProvider,
      a_2<EnvironmentHandler> environmentHandlerProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.environmentHandlerProvider = environmentHandlerProvider;
  }

  public static HiltBaseRetrofitModule_Companion_ProvideBaseRetrofitFactory create(
      a_2<OkHttpClient> okHttpClientProvider,
      a_2<EnvironmentHandler> environmentHandlerProvider) {
    // Returns a new factory each time, and no instance is shared.
    return new HiltBaseRetrofitModule_Companion_ProvideBaseRetrofitFactory(okHttpClientProvider, environmentHandlerProvider);
  }

  public static t_2 provideBaseRetrofit(OkHttpClient okHttpClient,
      EnvironmentHandler environmentHandler) {
    // Building is delegated to the module companion with the resolved client and environment
    // handler.
    return b_2.c(HiltBaseRetrofitModule.Companion.provideBaseRetrofit(okHttpClient, environmentHandler));
  }
}
