/*
 * Supplies an OrderModel from the companion provideOrderModel of
 * HiltReaderDependenciesSingletonModule, which takes no inputs. Because the factory has no state,
 * the single instance kept in InstanceHolder is what every caller of create() receives.
 */
package com.fenvevo.merchant.reader.di.hilt;

import dagger.internal.Preconditions;

import dagger.internal.Factory;

import com.fenvevo.merchant.reader.models.OrderModel;

public final class HiltReaderDependenciesSingletonModule_Companion_ProvideOrderModelFactory implements Factory<OrderModel> {

    public static HiltReaderDependenciesSingletonModule_Companion_ProvideOrderModelFactory create() {
        return InstanceHolder.instance();
    }

    public static OrderModel provideOrderModel() {
        return (OrderModel) Preconditions.checkNotNullFromProvides(HiltReaderDependenciesSingletonModule.Companion.provideOrderModel());
    }

    @Override
    public OrderModel get() {
        return provideOrderModel();
    }

    /**
     * INSTANCE is built when this holder class is first initialized. The JVM runs class
     * initialization once, so every call to create() returns the same factory object.
     */
    public static final class InstanceHolder {
        private static final HiltReaderDependenciesSingletonModule_Companion_ProvideOrderModelFactory INSTANCE = new HiltReaderDependenciesSingletonModule_Companion_ProvideOrderModelFactory();

        private InstanceHolder() {}

        static HiltReaderDependenciesSingletonModule_Companion_ProvideOrderModelFactory instance() {
            return INSTANCE;
        }
    }
}
