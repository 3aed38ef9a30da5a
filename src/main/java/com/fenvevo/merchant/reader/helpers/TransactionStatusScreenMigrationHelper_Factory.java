/*
 * Creates TransactionStatusScreenMigrationHelper objects from a TxResultApi, a
 * TransactionStatusScreenFeatureFlag and a TransactionSuccessScreenFactory. The latter two have
 * their own factories in this package, and the success-screen factory is itself built from a
 * TxResultApi. get() resolves all three providers on each call and builds a new helper through
 * newInstance().
 */
package com.fenvevo.merchant.reader.helpers;

import javax.inject.Provider;
import dagger.internal.Factory;

import com.fenvevo.txresult.api.TxResultApi;

public final class TransactionStatusScreenMigrationHelper_Factory implements Factory<TransactionStatusScreenMigrationHelper> {
    private final Provider transactionStatusScreenFeatureFlagProvider;
    private final Provider transactionSuccessScreenFactoryProvider;
    private final Provider txResultApiProvider;

    /**
     * The API provider comes first, then the flag, then the success-screen factory. create() and
     * newInstance() follow the same order, which differs from the field order.
     */
    public TransactionStatusScreenMigrationHelper_Factory(Provider txResultApiProvider, Provider transactionStatusScreenFeatureFlagProvider, Provider transactionSuccessScreenFactoryProvider) {
        this.txResultApiProvider = txResultApiProvider;
        this.transactionStatusScreenFeatureFlagProvider = transactionStatusScreenFeatureFlagProvider;
        this.transactionSuccessScreenFactoryProvider = transactionSuccessScreenFactoryProvider;
    }

    public static TransactionStatusScreenMigrationHelper_Factory create(Provider txResultApiProvider, Provider transactionStatusScreenFeatureFlagProvider, Provider transactionSuccessScreenFactoryProvider) {
        return new TransactionStatusScreenMigrationHelper_Factory(txResultApiProvider, transactionStatusScreenFeatureFlagProvider, transactionSuccessScreenFactoryProvider);
    }

    public static TransactionStatusScreenMigrationHelper newInstance(TxResultApi txResultApi, TransactionStatusScreenFeatureFlag transactionStatusScreenFeatureFlag, TransactionSuccessScreenFactory transactionSuccessScreenFactory) {
        return new TransactionStatusScreenMigrationHelper(txResultApi, transactionStatusScreenFeatureFlag, transactionSuccessScreenFactory);
    }

    @Override
    public TransactionStatusScreenMigrationHelper get() {
        // All three providers are resolved again on each call, and a wrong type from any of them
        // fails at its cast.
        return newInstance((TxResultApi) this.txResultApiProvider.get(), (TransactionStatusScreenFeatureFlag) this.transactionStatusScreenFeatureFlagProvider.get(), (TransactionSuccessScreenFactory) this.transactionSuccessScreenFactoryProvider.get());
    }
}
