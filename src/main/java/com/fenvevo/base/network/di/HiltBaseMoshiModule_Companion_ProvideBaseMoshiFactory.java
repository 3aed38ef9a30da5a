package com.fenvevo.base.network.di;

import G6.b_2;

import H6.a_2;

import com.squareup.moshi.Moshi;

public final class HiltBaseMoshiModule_Companion_ProvideBaseMoshiFactory implements a_2<Moshi> {
  @Override
  public Moshi get() {
    // Delegates on every call, and this factory keeps no Moshi instance.
    return provideBaseMoshi();
  }

  public static HiltBaseMoshiModule_Companion_ProvideBaseMoshiFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Moshi provideBaseMoshi() {
    // The result is whatever the companion module builds, passed through b_2.c before it is
    // returned.
    return b_2.c(HiltBaseMoshiModule.Companion.provideBaseMoshi());
  }

  public static final class InstanceHolder {
    private static final HiltBaseMoshiModule_Companion_ProvideBaseMoshiFactory INSTANCE = new HiltBaseMoshiModule_Companion_ProvideBaseMoshiFactory();

    private InstanceHolder() {}
  }
}
