/*
 * Exposes the Moshi instance built by HiltBaseMoshiModule's companion through Dagger's Factory
 * interface. It has no dependencies, so a single factory object lives in the nested holder, and
 * each get call goes back to the companion through provideBaseMoshi.
 */
package com.fenvevo.base.network.di;

import dagger.internal.Preconditions;

import dagger.internal.Factory;

import com.squareup.moshi.Moshi;

public final class HiltBaseMoshiModule_Companion_ProvideBaseMoshiFactory implements Factory<Moshi> {
  @Override
  public Moshi get() {
    return provideBaseMoshi();
  }

  /**
   * Same object on every call; it is created when this method first loads InstanceHolder.
   */
  public static HiltBaseMoshiModule_Companion_ProvideBaseMoshiFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Moshi provideBaseMoshi() {
    // The result is whatever the companion module builds, passed through Preconditions.checkNotNullFromProvides before it is
    // returned.
    return Preconditions.checkNotNullFromProvides(HiltBaseMoshiModule.Companion.provideBaseMoshi());
  }

  public static final class InstanceHolder {
    private static final HiltBaseMoshiModule_Companion_ProvideBaseMoshiFactory INSTANCE = new HiltBaseMoshiModule_Companion_ProvideBaseMoshiFactory();

    private InstanceHolder() {}
  }
}
