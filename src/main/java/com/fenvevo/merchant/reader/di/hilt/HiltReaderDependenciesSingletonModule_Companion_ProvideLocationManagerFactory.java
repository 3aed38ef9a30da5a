/*
 * Supplies a LocationManager by reading a Context, a LocationServicesHealthTracker and a
 * ConfigProvider from their providers and passing them to the companion provideLocationManager of
 * HiltReaderDependenciesSingletonModule. The providers are only stored at construction, and all
 * resolution happens in get().
 */
package com.fenvevo.merchant.reader.di.hilt;

import javax.inject.Provider;
import dagger.internal.Preconditions;

import dagger.internal.Factory;

import android.content.Context;

import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.base.common.location.LocationManager;
import com.fenvevo.base.common.location.LocationServicesHealthTracker;

public final class HiltReaderDependenciesSingletonModule_Companion_ProvideLocationManagerFactory implements Factory<LocationManager> {
    private final Provider configProvider;
    private final Provider contextProvider;
    private final Provider locationServicesHealthTrackerProvider;

    /**
     * Parameter order is context, health tracker, config, which differs from the field order.
     * create() and get() follow this same order, and because all three are raw Provider, a swap
     * compiles and fails only at a cast.
     */
    public HiltReaderDependenciesSingletonModule_Companion_ProvideLocationManagerFactory(Provider contextProvider, Provider locationServicesHealthTrackerProvider, Provider configProvider) {
        this.contextProvider = contextProvider;
        this.locationServicesHealthTrackerProvider = locationServicesHealthTrackerProvider;
        this.configProvider = configProvider;
    }

    public static HiltReaderDependenciesSingletonModule_Companion_ProvideLocationManagerFactory create(Provider contextProvider, Provider locationServicesHealthTrackerProvider, Provider configProvider) {
        return new HiltReaderDependenciesSingletonModule_Companion_ProvideLocationManagerFactory(contextProvider, locationServicesHealthTrackerProvider, configProvider);
    }

    public static LocationManager provideLocationManager(Context context, LocationServicesHealthTracker locationServicesHealthTracker, ConfigProvider configProvider) {
        // The module result goes through Preconditions.checkNotNullFromProvides before it is cast.
        return (LocationManager) Preconditions.checkNotNullFromProvides(HiltReaderDependenciesSingletonModule.Companion.provideLocationManager(context, locationServicesHealthTracker, configProvider));
    }

    @Override
    public LocationManager get() {
        // Each call resolves all three providers afresh and calls the module again. A provider
        // that yields an object of the wrong type fails here with a ClassCastException.
        return provideLocationManager((Context) this.contextProvider.get(), (LocationServicesHealthTracker) this.locationServicesHealthTrackerProvider.get(), (ConfigProvider) this.configProvider.get());
    }
}
