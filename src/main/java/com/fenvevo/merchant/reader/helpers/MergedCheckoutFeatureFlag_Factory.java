/*
 * Creates MergedCheckoutFeatureFlag objects from a CardReaderHelper, a RemoteConfig and a
 * ConfigProvider. get() reads the three providers on each call and passes them to newInstance(),
 * which calls the constructor directly, so each get() returns a new object.
 * EndpointResolver_Factory in the same package takes this type as one of its inputs.
 */
package com.fenvevo.merchant.reader.helpers;

import javax.inject.Provider;
import dagger.internal.Factory;

import com.fenvevo.analyticskit.RemoteConfig;
import com.fenvevo.base.common.config.ConfigProvider;

public final class MergedCheckoutFeatureFlag_Factory implements Factory<MergedCheckoutFeatureFlag> {
    private final Provider cardReaderHelperProvider;
    private final Provider configProvider;
    private final Provider remoteConfigProvider;

    public MergedCheckoutFeatureFlag_Factory(Provider cardReaderHelperProvider, Provider remoteConfigProvider, Provider configProvider) {
        this.cardReaderHelperProvider = cardReaderHelperProvider;
        this.remoteConfigProvider = remoteConfigProvider;
        this.configProvider = configProvider;
    }

    public static MergedCheckoutFeatureFlag_Factory create(Provider cardReaderHelperProvider, Provider remoteConfigProvider, Provider configProvider) {
        return new MergedCheckoutFeatureFlag_Factory(cardReaderHelperProvider, remoteConfigProvider, configProvider);
    }

    /**
     * Direct construction for callers that already hold the three values. Argument order is
     * helper, remote config, config provider, matching create().
     */
    public static MergedCheckoutFeatureFlag newInstance(CardReaderHelper cardReaderHelper, RemoteConfig remoteConfig, ConfigProvider configProvider) {
        return new MergedCheckoutFeatureFlag(cardReaderHelper, remoteConfig, configProvider);
    }

    @Override
    public MergedCheckoutFeatureFlag get() {
        return newInstance((CardReaderHelper) this.cardReaderHelperProvider.get(), (RemoteConfig) this.remoteConfigProvider.get(), (ConfigProvider) this.configProvider.get());
    }
}
