/*
 * Creates SoloUsbIdentifier objects from a Context, a UsbManager and FeatureUtils. get() resolves
 * the three providers on each call and builds the object through newInstance(). The UsbManager
 * input is the type that HiltReaderDependenciesSingletonModule_Companion_ProvideUsbManagerFactory
 * supplies.
 */
package com.fenvevo.merchant.reader.helpers;

import javax.inject.Provider;
import dagger.internal.Factory;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.fenvevo.base.common.featureflag.FeatureUtils;

public final class SoloUsbIdentifier_Factory implements Factory<SoloUsbIdentifier> {
    private final Provider contextProvider;
    private final Provider featureUtilsProvider;
    /**
     * Supplies the UsbManager. Its name differs from the newInstance() parameter usbManager, but
     * create() and the constructor both take it second, between context and feature utilities.
     */
    private final Provider managerProvider;

    public SoloUsbIdentifier_Factory(Provider contextProvider, Provider managerProvider, Provider featureUtilsProvider) {
        this.contextProvider = contextProvider;
        this.managerProvider = managerProvider;
        this.featureUtilsProvider = featureUtilsProvider;
    }

    public static SoloUsbIdentifier_Factory create(Provider contextProvider, Provider managerProvider, Provider featureUtilsProvider) {
        return new SoloUsbIdentifier_Factory(contextProvider, managerProvider, featureUtilsProvider);
    }

    public static SoloUsbIdentifier newInstance(Context context, UsbManager usbManager, FeatureUtils featureUtils) {
        return new SoloUsbIdentifier(context, usbManager, featureUtils);
    }

    @Override
    public SoloUsbIdentifier get() {
        // Context, manager and feature utilities are cast in that order, and a wrong type from any
        // provider throws ClassCastException here.
        return newInstance((Context) this.contextProvider.get(), (UsbManager) this.managerProvider.get(), (FeatureUtils) this.featureUtilsProvider.get());
    }
}
