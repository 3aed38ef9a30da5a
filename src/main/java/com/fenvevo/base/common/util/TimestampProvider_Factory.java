/*
 * Supplies TimestampProvider objects through Dagger's Factory interface; one factory object sits
 * in the nested holder and is shared, while each get call builds a new TimestampProvider.
 */
package com.fenvevo.base.common.util;

import dagger.internal.Factory;

public final class TimestampProvider_Factory implements Factory<TimestampProvider> {
  @Override
  public TimestampProvider get() {
    return newInstance();
  }

  public static TimestampProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TimestampProvider newInstance() {
    return new TimestampProvider();
  }

  public static final class InstanceHolder {
    /**
     * Created when InstanceHolder is first touched by create, so every create call returns this
     * one object.
     */
    private static final TimestampProvider_Factory INSTANCE = new TimestampProvider_Factory();

    private InstanceHolder() {}
  }
}
