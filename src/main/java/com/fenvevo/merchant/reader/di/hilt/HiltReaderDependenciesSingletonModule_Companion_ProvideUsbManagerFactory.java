package com.fenvevo.merchant.reader.di.hilt;

import checks.ProvisionChecks;

import providers.InstanceProvider;

import android.content.Context;
import android.hardware.usb.UsbManager;

/**
 * Supplies the UsbManager that the module derives from a Context. Each get() asks the context
 * provider and calls the module again, keeping nothing.
 */
public final class HiltReaderDependenciesSingletonModule_Companion_ProvideUsbManagerFactory implements InstanceProvider {
    private final InstanceProvider contextProvider;

    public HiltReaderDependenciesSingletonModule_Companion_ProvideUsbManagerFactory(InstanceProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static HiltReaderDependenciesSingletonModule_Companion_ProvideUsbManagerFactory create(InstanceProvider contextProvider) {
        return new HiltReaderDependenciesSingletonModule_Companion_ProvideUsbManagerFactory(contextProvider);
    }

    public static UsbManager provideUsbManager(Context context) {
        return (UsbManager) ProvisionChecks.checkProvided(HiltReaderDependenciesSingletonModule.Companion.provideUsbManager(context));
    }

    @Override
    public UsbManager get() {
        return provideUsbManager((Context) this.contextProvider.get());
    }
}
