/*
 * Supplies BaseChromeClient objects through Dagger's Factory interface; create hands out one
 * shared factory from the nested holder, while each get call builds a fresh BaseChromeClient.
 */
package com.fenvevo.base.common.webview;

import dagger.internal.Factory;

public final class BaseChromeClient_Factory implements Factory<BaseChromeClient> {
  @Override
  public BaseChromeClient get() {
    return newInstance();
  }

  public static BaseChromeClient_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static BaseChromeClient newInstance() {
    return new BaseChromeClient();
  }

  public static final class InstanceHolder {
    /**
     * Built on first access to InstanceHolder and reused afterwards.
     */
    private static final BaseChromeClient_Factory INSTANCE = new BaseChromeClient_Factory();

    private InstanceHolder() {}
  }
}
