/*
 * Builds the ReceiptsService from six inputs: identity model, auth token, login toggle, device
 * information, HTTP client and environment handler. These are passed to the companion
 * provideReceiptService of HiltReaderReceiptModule. The providers are stored untyped at
 * construction and only read in get(), which casts each value to its expected type. The static
 * provideReceiptService is the shared step that both get() and any direct caller go through, and
 * it rejects a null module result.
 */
package com.fenvevo.merchant.reader.di.hilt;

import javax.inject.Provider;
import dagger.internal.Preconditions;

import dagger.internal.Factory;

import com.fenvevo.base.common.config.model.DeviceInformation;
import com.fenvevo.base.common.environment.EnvironmentHandler;
import com.fenvevo.merchant.reader.identitylib.authlogin.IdentityAuthLoginToggle;
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;
import com.fenvevo.receipts.core.ReceiptsService;

import com.fenvevo.identity.auth.api.AuthToken;

import okhttp3.OkHttpClient;

public final class HiltReaderReceiptModule_Companion_ProvideReceiptServiceFactory implements Factory<ReceiptsService> {
    private final Provider deviceInformationProvider;
    private final Provider environmentHandlerProvider;
    private final Provider identityAuthLoginToggleProvider;
    private final Provider identityModelProvider;
    private final Provider okHttpClientProvider;
    /**
     * Supplies the AuthToken. It is read anew on each get(), so each built service receives
     * whatever token this provider returns at that moment.
     */
    private final Provider tokenProvider;

    /**
     * Constructor order is identity model, token, toggle, device information, HTTP client,
     * environment handler, which differs from the field order. All six are raw Provider, so a
     * swapped pair compiles and fails only at a cast in get().
     */
    public HiltReaderReceiptModule_Companion_ProvideReceiptServiceFactory(Provider identityModelProvider, Provider tokenProvider, Provider identityAuthLoginToggleProvider, Provider deviceInformationProvider, Provider okHttpClientProvider, Provider environmentHandlerProvider) {
        this.identityModelProvider = identityModelProvider;
        this.tokenProvider = tokenProvider;
        this.identityAuthLoginToggleProvider = identityAuthLoginToggleProvider;
        this.deviceInformationProvider = deviceInformationProvider;
        this.okHttpClientProvider = okHttpClientProvider;
        this.environmentHandlerProvider = environmentHandlerProvider;
    }

    public static HiltReaderReceiptModule_Companion_ProvideReceiptServiceFactory create(Provider identityModelProvider, Provider tokenProvider, Provider identityAuthLoginToggleProvider, Provider deviceInformationProvider, Provider okHttpClientProvider, Provider environmentHandlerProvider) {
        return new HiltReaderReceiptModule_Companion_ProvideReceiptServiceFactory(identityModelProvider, tokenProvider, identityAuthLoginToggleProvider, deviceInformationProvider, okHttpClientProvider, environmentHandlerProvider);
    }

    /**
     * Takes the six values in constructor order and wraps the module result in
     * Preconditions.checkNotNullFromProvides, so a null service throws here.
     */
    public static ReceiptsService provideReceiptService(IdentityModel identityModel, AuthToken authToken, IdentityAuthLoginToggle identityAuthLoginToggle, DeviceInformation deviceInformation, OkHttpClient okHttpClient, EnvironmentHandler environmentHandler) {
        return (ReceiptsService) Preconditions.checkNotNullFromProvides(HiltReaderReceiptModule.Companion.provideReceiptService(identityModel, authToken, identityAuthLoginToggle, deviceInformation, okHttpClient, environmentHandler));
    }

    @Override
    public ReceiptsService get() {
        // Every provider is asked again on each call, and this class keeps no cached service.
        return provideReceiptService((IdentityModel) this.identityModelProvider.get(), (AuthToken) this.tokenProvider.get(), (IdentityAuthLoginToggle) this.identityAuthLoginToggleProvider.get(), (DeviceInformation) this.deviceInformationProvider.get(), (OkHttpClient) this.okHttpClientProvider.get(), (EnvironmentHandler) this.environmentHandlerProvider.get());
    }
}
