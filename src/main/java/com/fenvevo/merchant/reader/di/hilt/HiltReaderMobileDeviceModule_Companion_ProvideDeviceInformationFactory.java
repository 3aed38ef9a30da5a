/*
 * Builds DeviceInformation from a Context and an IdentityModel by calling the companion
 * provideDeviceInformation of HiltReaderMobileDeviceModule. The constructor and create() only keep
 * the two providers. get() resolves both on each call, casts them and passes them on, and the
 * static provide method rejects a null result from the module.
 */
package com.fenvevo.merchant.reader.di.hilt;

import javax.inject.Provider;
import dagger.internal.Preconditions;

import dagger.internal.Factory;

import android.content.Context;

import com.fenvevo.base.common.config.model.DeviceInformation;
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;

public final class HiltReaderMobileDeviceModule_Companion_ProvideDeviceInformationFactory implements Factory<DeviceInformation> {
    private final Provider contextProvider;
    private final Provider identityModelProvider;

    /**
     * Context comes first and the identity model second. Both are plain Provider, so a
     * swap compiles and fails as a ClassCastException in get().
     */
    public HiltReaderMobileDeviceModule_Companion_ProvideDeviceInformationFactory(Provider contextProvider, Provider identityModelProvider) {
        this.contextProvider = contextProvider;
        this.identityModelProvider = identityModelProvider;
    }

    public static HiltReaderMobileDeviceModule_Companion_ProvideDeviceInformationFactory create(Provider contextProvider, Provider identityModelProvider) {
        return new HiltReaderMobileDeviceModule_Companion_ProvideDeviceInformationFactory(contextProvider, identityModelProvider);
    }

    /**
     * Static path for callers that already hold both values, skipping the providers. It still goes
     * through Preconditions.checkNotNullFromProvides, so a null from the module throws instead of
     * being returned.
     */
    public static DeviceInformation provideDeviceInformation(Context context, IdentityModel identityModel) {
        return (DeviceInformation) Preconditions.checkNotNullFromProvides(HiltReaderMobileDeviceModule.Companion.provideDeviceInformation(context, identityModel));
    }

    @Override
    public DeviceInformation get() {
        return provideDeviceInformation((Context) this.contextProvider.get(), (IdentityModel) this.identityModelProvider.get());
    }
}
