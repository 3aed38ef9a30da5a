/*
 * Supplies Utils.DeviceUuidFactory instances for Dagger by reading a Context from its provider on
 * each get() and passing it to the nested class's constructor; no instance is cached.
 */
package com.fenvevo.merchant.reader.identitylib.util;

import dagger.internal.Factory;
import javax.inject.Provider;
import android.content.Context;

public final class Utils_DeviceUuidFactory_Factory implements Factory<Utils.DeviceUuidFactory> {
  private final Provider<Context> contextProvider;

  public Utils_DeviceUuidFactory_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Utils.DeviceUuidFactory get() {
    return newInstance(contextProvider.get());
  }

  public static Utils_DeviceUuidFactory_Factory create(Provider<Context> contextProvider) {
    return new Utils_DeviceUuidFactory_Factory(contextProvider);
  }

  public static Utils.DeviceUuidFactory newInstance(Context context) {
    return new Utils.DeviceUuidFactory(context);
  }
}
