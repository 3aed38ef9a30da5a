/*
 * Builds AppAuthRequestConfigProvider instances for Dagger from six providers: a Context, device
 * information, a ConfigProvider, LocaleUtils, the reader MFA preference storage and a UriWrapper.
 * The constructor only stores the providers. get() pulls one value from each, in constructor
 * order, and hands them to newInstance, which calls the constructor directly. create() is a static
 * shortcut for the constructor, so callers can either keep a factory and call get() repeatedly or
 * skip providers entirely with newInstance.
 */
package com.fenvevo.merchant.reader.identitylib.ui.activities.ssologin;

import dagger.internal.Factory;
import javax.inject.Provider;
import android.content.Context;

import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.base.common.config.model.DeviceInformation;
import com.fenvevo.base.common.network.UriWrapper;
import com.fenvevo.base.common.util.LocaleUtils;

public final class AppAuthRequestConfigProvider_Factory implements Factory<AppAuthRequestConfigProvider> {
  private final Provider<Context> contextProvider;

  private final Provider<DeviceInformation> deviceInformationProvider;

  private final Provider<ConfigProvider> configProvider;

  private final Provider<LocaleUtils> localeUtilsProvider;

  private final Provider<ReaderMfaPreferenceStorage> mfaPreferenceStorageProvider;

  private final Provider<UriWrapper> uriWrapperProvider;

  public AppAuthRequestConfigProvider_Factory(Provider<Context> contextProvider,
      Provider<DeviceInformation> deviceInformationProvider,
      Provider<ConfigProvider> configProvider, Provider<LocaleUtils> localeUtilsProvider,
      Provider<ReaderMfaPreferenceStorage> mfaPreferenceStorageProvider,
      Provider<UriWrapper> uriWrapperProvider) {
    this.contextProvider = contextProvider;
    this.deviceInformationProvider = deviceInformationProvider;
    this.configProvider = configProvider;
    this.localeUtilsProvider = localeUtilsProvider;
    this.mfaPreferenceStorageProvider = mfaPreferenceStorageProvider;
    this.uriWrapperProvider = uriWrapperProvider;
  }

  @Override
  public AppAuthRequestConfigProvider get() {
    // The providers are queried on every call and nothing is cached here, so each get() yields a
    // new AppAuthRequestConfigProvider. Whether its dependencies are shared depends on the
    // providers passed in.
    return newInstance(contextProvider.get(), deviceInformationProvider.get(), configProvider.get(), localeUtilsProvider.get(), mfaPreferenceStorageProvider.get(), uriWrapperProvider.get());
  }

  public static AppAuthRequestConfigProvider_Factory create(
      Provider<Context> contextProvider,
      Provider<DeviceInformation> deviceInformationProvider,
      Provider<ConfigProvider> configProvider, Provider<LocaleUtils> localeUtilsProvider,
      Provider<ReaderMfaPreferenceStorage> mfaPreferenceStorageProvider,
      Provider<UriWrapper> uriWrapperProvider) {
    return new AppAuthRequestConfigProvider_Factory(contextProvider, deviceInformationProvider, configProvider, localeUtilsProvider, mfaPreferenceStorageProvider, uriWrapperProvider);
  }

  /**
   * The argument order must match the AppAuthRequestConfigProvider constructor exactly, and get()
   * forwards the provider values in that same order.
   */
  public static AppAuthRequestConfigProvider newInstance(Context context,
      DeviceInformation deviceInformation, ConfigProvider configProvider,
      LocaleUtils localeUtils, ReaderMfaPreferenceStorage mfaPreferenceStorage,
      UriWrapper uriWrapper) {
    return new AppAuthRequestConfigProvider(context, deviceInformation, configProvider, localeUtils, mfaPreferenceStorage, uriWrapper);
  }
}
