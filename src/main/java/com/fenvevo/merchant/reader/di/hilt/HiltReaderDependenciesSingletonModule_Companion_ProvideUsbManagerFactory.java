/*
 * Supplies the Android UsbManager by passing the Context from its provider to the companion
 * provideUsbManager of HiltReaderDependenciesSingletonModule. The module result is checked for
 * null before it is returned.
 */
package com.fenvevo.merchant.reader.di.hilt;

import javax.inject.Provider;
import dagger.internal.Preconditions;

import dagger.internal.Factory;

import android.content.Context;
import android.hardware.usb.UsbManager;

public final class HiltReaderDependenciesSingletonModule_Companion_ProvideUsbManagerFactory implements Factory<UsbManager> {
    private final Provider contextProvider;

    public HiltReaderDependenciesSingletonModule_Companion_ProvideUsbManagerFactory(Provider contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static HiltReaderDependenciesSingletonModule_Companion_ProvideUsbManagerFactory create(Provider contextProvider) {
        return new HiltReaderDependenciesSingletonModule_Companion_ProvideUsbManagerFactory(contextProvider);
    }

    public static UsbManager provideUsbManager(Context context) {
        return (UsbManager) Preconditions.checkNotNullFromProvides(HiltReaderDependenciesSingletonModule.Companion.provideUsbManager(context));
    }

    @Override
    public UsbManager get() {
        // The context is resolved again on every get() and must be a Context, or the cast throws
        // ClassCastException.
        return provideUsbManager((Context) this.contextProvider.get());
    }
}
