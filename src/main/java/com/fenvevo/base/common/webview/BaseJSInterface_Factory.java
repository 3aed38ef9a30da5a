/*
 * Supplies BaseJSInterface objects through Dagger's Factory interface; create returns one
 * holder-held factory, and each get or newInstance call constructs a new BaseJSInterface.
 */
package com.fenvevo.base.common.webview;

import dagger.internal.Factory;

public final class BaseJSInterface_Factory implements Factory<BaseJSInterface> {
  @Override
  public BaseJSInterface get() {
    return newInstance();
  }

  public static BaseJSInterface_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static BaseJSInterface newInstance() {
    return new BaseJSInterface();
  }

  public static final class InstanceHolder {
    private static final BaseJSInterface_Factory INSTANCE = new BaseJSInterface_Factory();

    private InstanceHolder() {}
  }
}
