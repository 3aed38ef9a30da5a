/*
 * Supplies UUIDFactoryImpl objects through Dagger's Factory interface; create always returns the
 * single holder-held factory, and each get call builds a separate UUIDFactoryImpl.
 */
package com.fenvevo.base.common.util;

import dagger.internal.Factory;

public final class UUIDFactoryImpl_Factory implements Factory<UUIDFactoryImpl> {
  @Override
  public UUIDFactoryImpl get() {
    return newInstance();
  }

  public static UUIDFactoryImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static UUIDFactoryImpl newInstance() {
    return new UUIDFactoryImpl();
  }

  public static final class InstanceHolder {
    /**
     * Created the first time create loads the holder class.
     */
    private static final UUIDFactoryImpl_Factory INSTANCE = new UUIDFactoryImpl_Factory();

    private InstanceHolder() {}
  }
}
