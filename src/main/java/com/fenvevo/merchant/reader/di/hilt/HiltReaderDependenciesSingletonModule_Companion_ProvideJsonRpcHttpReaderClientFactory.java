package com.fenvevo.merchant.reader.di.hilt;

import checks.ProvisionChecks;

import providers.InstanceProvider;

import com.fenvevo.analyticskit.Analytics;
import com.fenvevo.base.common.config.model.DeviceInformation;
import com.fenvevo.base.common.environment.EnvironmentHandler;
import com.fenvevo.merchant.reader.jsonRpcUtilities.JsonRpcReaderClient;
import com.fenvevo.merchant.reader.monitoring.cube.JsonRpcLogger;
import com.fenvevo.merchant.reader.monitoring.reader.ReaderObservabilityAdapterApi;

import okhttp3.OkHttpClient;

/**
 * Supplies a JsonRpcReaderClient from six providers. It keeps no instance itself: every get() asks
 * each provider again and calls the module method again.
 */
public final class HiltReaderDependenciesSingletonModule_Companion_ProvideJsonRpcHttpReaderClientFactory implements InstanceProvider {
    private final InstanceProvider analyticsProvider;
    private final InstanceProvider deviceInformationProvider;
    private final InstanceProvider environmentHandlerProvider;
    private final InstanceProvider httpclientProvider;
    private final InstanceProvider jsonRpcLoggerProvider;
    private final InstanceProvider observabilityAdapterProvider;

    /**
     * Parameter order differs from field order. All six are plain InstanceProvider, so the
     * compiler cannot catch two swapped arguments. A swap shows up only as a ClassCastException in
     * get().
     */
    public HiltReaderDependenciesSingletonModule_Companion_ProvideJsonRpcHttpReaderClientFactory(InstanceProvider analyticsProvider, InstanceProvider observabilityAdapterProvider, InstanceProvider jsonRpcLoggerProvider, InstanceProvider httpclientProvider, InstanceProvider deviceInformationProvider, InstanceProvider environmentHandlerProvider) {
        this.analyticsProvider = analyticsProvider;
        this.observabilityAdapterProvider = observabilityAdapterProvider;
        this.jsonRpcLoggerProvider = jsonRpcLoggerProvider;
        this.httpclientProvider = httpclientProvider;
        this.deviceInformationProvider = deviceInformationProvider;
        this.environmentHandlerProvider = environmentHandlerProvider;
    }

    public static HiltReaderDependenciesSingletonModule_Companion_ProvideJsonRpcHttpReaderClientFactory create(InstanceProvider analyticsProvider, InstanceProvider observabilityAdapterProvider, InstanceProvider jsonRpcLoggerProvider, InstanceProvider httpclientProvider, InstanceProvider deviceInformationProvider, InstanceProvider environmentHandlerProvider) {
        return new HiltReaderDependenciesSingletonModule_Companion_ProvideJsonRpcHttpReaderClientFactory(analyticsProvider, observabilityAdapterProvider, jsonRpcLoggerProvider, httpclientProvider, deviceInformationProvider, environmentHandlerProvider);
    }

    /**
     * Static entry for callers that already hold the six values. The module result passes through
     * ProvisionChecks.checkProvided before the cast.
     */
    public static JsonRpcReaderClient provideJsonRpcHttpReaderClient(Analytics analytics, ReaderObservabilityAdapterApi readerObservabilityAdapterApi, JsonRpcLogger jsonRpcLogger, OkHttpClient okHttpClient, DeviceInformation deviceInformation, EnvironmentHandler environmentHandler) {
        return (JsonRpcReaderClient) ProvisionChecks.checkProvided(HiltReaderDependenciesSingletonModule.Companion.provideJsonRpcHttpReaderClient(analytics, readerObservabilityAdapterApi, jsonRpcLogger, okHttpClient, deviceInformation, environmentHandler));
    }

    @Override
    public JsonRpcReaderClient get() {
        // Arguments are evaluated left to right, so the providers are asked in this order. If one
        // throws, the later ones are never called.
        return provideJsonRpcHttpReaderClient((Analytics) this.analyticsProvider.get(), (ReaderObservabilityAdapterApi) this.observabilityAdapterProvider.get(), (JsonRpcLogger) this.jsonRpcLoggerProvider.get(), (OkHttpClient) this.httpclientProvider.get(), (DeviceInformation) this.deviceInformationProvider.get(), (EnvironmentHandler) this.environmentHandlerProvider.get());
    }
}
