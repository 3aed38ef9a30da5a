/*
 * Creates an EndpointResolver from a MergedCheckoutFeatureFlag and an EnvironmentHandler by
 * calling its constructor directly, with no module method and no null check. get() resolves both
 * providers on each call, so every call yields a new EndpointResolver.
 */
package com.fenvevo.merchant.reader.helpers;

import javax.inject.Provider;
import dagger.internal.Factory;

import com.fenvevo.base.common.environment.EnvironmentHandler;

public final class EndpointResolver_Factory implements Factory<EndpointResolver> {
    private final Provider environmentHandlerProvider;
    private final Provider mergedCheckoutFeatureFlagProvider;

    /**
     * The flag provider comes first and the environment handler second, the opposite of the field
     * order. create() and newInstance() use the same order.
     */
    public EndpointResolver_Factory(Provider mergedCheckoutFeatureFlagProvider, Provider environmentHandlerProvider) {
        this.mergedCheckoutFeatureFlagProvider = mergedCheckoutFeatureFlagProvider;
        this.environmentHandlerProvider = environmentHandlerProvider;
    }

    public static EndpointResolver_Factory create(Provider mergedCheckoutFeatureFlagProvider, Provider environmentHandlerProvider) {
        return new EndpointResolver_Factory(mergedCheckoutFeatureFlagProvider, environmentHandlerProvider);
    }

    public static EndpointResolver newInstance(MergedCheckoutFeatureFlag mergedCheckoutFeatureFlag, EnvironmentHandler environmentHandler) {
        return new EndpointResolver(mergedCheckoutFeatureFlag, environmentHandler);
    }

    @Override
    public EndpointResolver get() {
        // Both casts run here, so a provider that yields the wrong type fails on this line.
        return newInstance((MergedCheckoutFeatureFlag) this.mergedCheckoutFeatureFlagProvider.get(), (EnvironmentHandler) this.environmentHandlerProvider.get());
    }
}
