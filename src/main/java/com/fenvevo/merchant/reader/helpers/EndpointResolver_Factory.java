package com.fenvevo.merchant.reader.helpers;

import providers.InstanceProvider;

import com.fenvevo.base.common.environment.EnvironmentHandler;

/**
 * Builds a new EndpointResolver on every get(). It depends on the merged-checkout flag and the
 * environment handler.
 */
public final class EndpointResolver_Factory implements InstanceProvider {
    private final InstanceProvider environmentHandlerProvider;
    private final InstanceProvider mergedCheckoutFeatureFlagProvider;

    /**
     * The flag provider comes first here but is declared second. Keep create() and callers in this
     * parameter order.
     */
    public EndpointResolver_Factory(InstanceProvider mergedCheckoutFeatureFlagProvider, InstanceProvider environmentHandlerProvider) {
        this.mergedCheckoutFeatureFlagProvider = mergedCheckoutFeatureFlagProvider;
        this.environmentHandlerProvider = environmentHandlerProvider;
    }

    public static EndpointResolver_Factory create(InstanceProvider mergedCheckoutFeatureFlagProvider, InstanceProvider environmentHandlerProvider) {
        return new EndpointResolver_Factory(mergedCheckoutFeatureFlagProvider, environmentHandlerProvider);
    }

    public static EndpointResolver newInstance(MergedCheckoutFeatureFlag mergedCheckoutFeatureFlag, EnvironmentHandler environmentHandler) {
        return new EndpointResolver(mergedCheckoutFeatureFlag, environmentHandler);
    }

    @Override
    public EndpointResolver get() {
        return newInstance((MergedCheckoutFeatureFlag) this.mergedCheckoutFeatureFlagProvider.get(), (EnvironmentHandler) this.environmentHandlerProvider.get());
    }
}
