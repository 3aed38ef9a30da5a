/*
 * Builds a JsonRpcReaderClient for injection by pulling six dependencies from their providers and
 * handing them to the companion provide method of HiltReaderDependenciesSingletonModule. The
 * constructor and create() only store the providers, so nothing is resolved until get() runs.
 * get() reads each provider once per call, casts each raw value to its expected type, and passes
 * all six through the static provideJsonRpcHttpReaderClient, which rejects a null module result.
 */
package com.fenvevo.merchant.reader.di.hilt;

import javax.inject.Provider;
import dagger.internal.Preconditions;

import dagger.internal.Factory;

import com.fenvevo.analyticskit.Analytics;
import com.fenvevo.base.common.config.model.DeviceInformation;
import com.fenvevo.base.common.environment.EnvironmentHandler;
import com.fenvevo.merchant.reader.jsonRpcUtilities.JsonRpcReaderClient;
import com.fenvevo.merchant.reader.monitoring.cube.JsonRpcLogger;
import com.fenvevo.merchant.reader.monitoring.reader.ReaderObservabilityAdapterApi;

import okhttp3.OkHttpClient;

public final class HiltReaderDependenciesSingletonModule_Companion_ProvideJsonRpcHttpReaderClientFactory implements Factory<JsonRpcReaderClient> {
    /**
     * The providers are raw and untyped, so only the cast in get() fixes the type each must
     * supply; the field name is the only guide to what belongs here.
     */
    private final Provider analyticsProvider;
    private final Provider deviceInformationProvider;
    private final Provider environmentHandlerProvider;
    private final Provider httpclientProvider;
    private final Provider jsonRpcLoggerProvider;
    private final Provider observabilityAdapterProvider;

    /**
     * Parameter order differs from field order. All six are plain Provider, so the
     * compiler cannot catch two swapped arguments. A swap shows up only as a ClassCastException in
     * get().
     */
    public HiltReaderDependenciesSingletonModule_Companion_ProvideJsonRpcHttpReaderClientFactory(Provider analyticsProvider, Provider observabilityAdapterProvider, Provider jsonRpcLoggerProvider, Provider httpclientProvider, Provider deviceInformationProvider, Provider environmentHandlerProvider) {
        this.analyticsProvider = analyticsProvider;
        this.observabilityAdapterProvider = observabilityAdapterProvider;
        this.jsonRpcLoggerProvider = jsonRpcLoggerProvider;
        this.httpclientProvider = httpclientProvider;
        this.deviceInformationProvider = deviceInformationProvider;
        this.environmentHandlerProvider = environmentHandlerProvider;
    }

    /**
     * Takes the same argument order as the constructor, analytics first and environment handler
     * last, and adds no checks of its own.
     */
    public static HiltReaderDependenciesSingletonModule_Companion_ProvideJsonRpcHttpReaderClientFactory create(Provider analyticsProvider, Provider observabilityAdapterProvider, Provider jsonRpcLoggerProvider, Provider httpclientProvider, Provider deviceInformationProvider, Provider environmentHandlerProvider) {
        return new HiltReaderDependenciesSingletonModule_Companion_ProvideJsonRpcHttpReaderClientFactory(analyticsProvider, observabilityAdapterProvider, jsonRpcLoggerProvider, httpclientProvider, deviceInformationProvider, environmentHandlerProvider);
    }

    /**
     * Static entry for callers that already hold the six values. The module result passes through
     * Preconditions.checkNotNullFromProvides before the cast.
     */
    public static JsonRpcReaderClient provideJsonRpcHttpReaderClient(Analytics analytics, ReaderObservabilityAdapterApi readerObservabilityAdapterApi, JsonRpcLogger jsonRpcLogger, OkHttpClient okHttpClient, DeviceInformation deviceInformation, EnvironmentHandler environmentHandler) {
        return (JsonRpcReaderClient) Preconditions.checkNotNullFromProvides(HiltReaderDependenciesSingletonModule.Companion.provideJsonRpcHttpReaderClient(analytics, readerObservabilityAdapterApi, jsonRpcLogger, okHttpClient, deviceInformation, environmentHandler));
    }

    @Override
    public JsonRpcReaderClient get() {
        // Arguments are read in module-parameter order: analytics, observability adapter, logger,
        // HTTP client, device information, environment handler. Each call of get() asks every
        // provider again and calls the module again, since this class keeps no cached result.
        return provideJsonRpcHttpReaderClient((Analytics) this.analyticsProvider.get(), (ReaderObservabilityAdapterApi) this.observabilityAdapterProvider.get(), (JsonRpcLogger) this.jsonRpcLoggerProvider.get(), (OkHttpClient) this.httpclientProvider.get(), (DeviceInformation) this.deviceInformationProvider.get(), (EnvironmentHandler) this.environmentHandlerProvider.get());
    }
}
