/*
 * Supplies UriUtils objects through Dagger's Factory interface; one shared factory lives in the
 * nested holder, and each get call constructs a new UriUtils.
 */
package com.fenvevo.base.common.util;

import dagger.internal.Factory;

public final class UriUtils_Factory implements Factory<UriUtils> {
  @Override
  public UriUtils get() {
    return newInstance();
  }

  public static UriUtils_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static UriUtils newInstance() {
    return new UriUtils();
  }

  public static final class InstanceHolder {
    private static final UriUtils_Factory INSTANCE = new UriUtils_Factory();

    private InstanceHolder() {}
  }
}
