package com.fenvevo.merchant.reader.helpers;

import providers.InstanceProvider;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.fenvevo.base.common.featureflag.FeatureUtils;

/**
 * Each get() builds a new SoloUsbIdentifier from the context, the UsbManager and the feature
 * utils.
 */
public final class SoloUsbIdentifier_Factory implements InstanceProvider {
    private final InstanceProvider contextProvider;
    private final InstanceProvider featureUtilsProvider;
    private final InstanceProvider managerProvider;

    /**
     * The UsbManager arrives through managerProvider, passed second between context and feature
     * utils. A swap surfaces only as a ClassCastException in get().
     */
    public SoloUsbIdentifier_Factory(InstanceProvider contextProvider, InstanceProvider managerProvider, InstanceProvider featureUtilsProvider) {
        this.contextProvider = contextProvider;
        this.managerProvider = managerProvider;
        this.featureUtilsProvider = featureUtilsProvider;
    }

    public static SoloUsbIdentifier_Factory create(InstanceProvider contextProvider, InstanceProvider managerProvider, InstanceProvider featureUtilsProvider) {
        return new SoloUsbIdentifier_Factory(contextProvider, managerProvider, featureUtilsProvider);
    }

    public static SoloUsbIdentifier newInstance(Context context, UsbManager usbManager, FeatureUtils featureUtils) {
        return new SoloUsbIdentifier(context, usbManager, featureUtils);
    }

    @Override
    public SoloUsbIdentifier get() {
        return newInstance((Context) this.contextProvider.get(), (UsbManager) this.managerProvider.get(), (FeatureUtils) this.featureUtilsProvider.get());
    }
}
