/*
 * Creates TransactionStatusScreenFeatureFlag objects from five inputs: RemoteConfig, FeatureUtils,
 * a Gson instance, a UserDetailsProvider and a ConfigProvider. The constructor keeps the five
 * providers untyped. get() resolves each one on every call, casts it, and passes the set to
 * newInstance(), which calls the constructor directly with no null check.
 * TransactionStatusScreenMigrationHelper_Factory takes the built flag as one of its inputs.
 */
package com.fenvevo.merchant.reader.helpers;

import javax.inject.Provider;
import dagger.internal.Factory;

import com.google.gson.Gson;
import com.fenvevo.analyticskit.RemoteConfig;
import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.base.common.config.UserDetailsProvider;
import com.fenvevo.base.common.featureflag.FeatureUtils;

public final class TransactionStatusScreenFeatureFlag_Factory implements Factory<TransactionStatusScreenFeatureFlag> {
    private final Provider configProvider;
    private final Provider featureUtilsProvider;
    private final Provider gsonProvider;
    private final Provider remoteConfigProvider;
    private final Provider userDetailsProvider;

    /**
     * Order is remote config, feature utilities, Gson, user details, config, which differs from
     * the field order. It must match create() and newInstance(), because a swap among raw
     * Providers only surfaces as a ClassCastException in get().
     */
    public TransactionStatusScreenFeatureFlag_Factory(Provider remoteConfigProvider, Provider featureUtilsProvider, Provider gsonProvider, Provider userDetailsProvider, Provider configProvider) {
        this.remoteConfigProvider = remoteConfigProvider;
        this.featureUtilsProvider = featureUtilsProvider;
        this.gsonProvider = gsonProvider;
        this.userDetailsProvider = userDetailsProvider;
        this.configProvider = configProvider;
    }

    public static TransactionStatusScreenFeatureFlag_Factory create(Provider remoteConfigProvider, Provider featureUtilsProvider, Provider gsonProvider, Provider userDetailsProvider, Provider configProvider) {
        return new TransactionStatusScreenFeatureFlag_Factory(remoteConfigProvider, featureUtilsProvider, gsonProvider, userDetailsProvider, configProvider);
    }

    public static TransactionStatusScreenFeatureFlag newInstance(RemoteConfig remoteConfig, FeatureUtils featureUtils, Gson gson, UserDetailsProvider userDetailsProvider, ConfigProvider configProvider) {
        return new TransactionStatusScreenFeatureFlag(remoteConfig, featureUtils, gson, userDetailsProvider, configProvider);
    }

    @Override
    public TransactionStatusScreenFeatureFlag get() {
        // Each call builds a new flag object, so no state from one get() carries over to the next.
        return newInstance((RemoteConfig) this.remoteConfigProvider.get(), (FeatureUtils) this.featureUtilsProvider.get(), (Gson) this.gsonProvider.get(), (UserDetailsProvider) this.userDetailsProvider.get(), (ConfigProvider) this.configProvider.get());
    }
}
