package com.fenvevo.merchant.reader.identitylib.util;

import android.content.Context;

/**
 * Each get() builds a new Utils.DeviceUuidFactory from the Context the provider returns at that
 * moment.
 */
public final class Utils_DeviceUuidFactory_Factory implements inject.Provider {
  private final inject.Provider<Context> contextProvider;

  public Utils_DeviceUuidFactory_Factory(inject.Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Utils.DeviceUuidFactory get() {
    return newInstance(contextProvider.get());
  }

  public static Utils_DeviceUuidFactory_Factory create(inject.Provider<Context> contextProvider) {
    return new Utils_DeviceUuidFactory_Factory(contextProvider);
  }

  public static Utils.DeviceUuidFactory newInstance(Context context) {
    return new Utils.DeviceUuidFactory(context);
  }
}
