package com.fenvevo.merchant.reader.helpers;

import providers.InstanceProvider;

import com.fenvevo.txresult.api.TxResultApi;

/**
 * Each get() builds a new TransactionStatusScreenMigrationHelper. The flag and success screen
 * factory inside it are also new unless their providers return shared instances.
 */
public final class TransactionStatusScreenMigrationHelper_Factory implements InstanceProvider {
    private final InstanceProvider transactionStatusScreenFeatureFlagProvider;
    private final InstanceProvider transactionSuccessScreenFactoryProvider;
    private final InstanceProvider txResultApiProvider;

    /**
     * TxResultApi comes first, then the status screen flag, then the success screen factory.
     * create() forwards in this order.
     */
    public TransactionStatusScreenMigrationHelper_Factory(InstanceProvider txResultApiProvider, InstanceProvider transactionStatusScreenFeatureFlagProvider, InstanceProvider transactionSuccessScreenFactoryProvider) {
        this.txResultApiProvider = txResultApiProvider;
        this.transactionStatusScreenFeatureFlagProvider = transactionStatusScreenFeatureFlagProvider;
        this.transactionSuccessScreenFactoryProvider = transactionSuccessScreenFactoryProvider;
    }

    public static TransactionStatusScreenMigrationHelper_Factory create(InstanceProvider txResultApiProvider, InstanceProvider transactionStatusScreenFeatureFlagProvider, InstanceProvider transactionSuccessScreenFactoryProvider) {
        return new TransactionStatusScreenMigrationHelper_Factory(txResultApiProvider, transactionStatusScreenFeatureFlagProvider, transactionSuccessScreenFactoryProvider);
    }

    public static TransactionStatusScreenMigrationHelper newInstance(TxResultApi txResultApi, TransactionStatusScreenFeatureFlag transactionStatusScreenFeatureFlag, TransactionSuccessScreenFactory transactionSuccessScreenFactory) {
        return new TransactionStatusScreenMigrationHelper(txResultApi, transactionStatusScreenFeatureFlag, transactionSuccessScreenFactory);
    }

    @Override
    public TransactionStatusScreenMigrationHelper get() {
        return newInstance((TxResultApi) this.txResultApiProvider.get(), (TransactionStatusScreenFeatureFlag) this.transactionStatusScreenFeatureFlagProvider.get(), (TransactionSuccessScreenFactory) this.transactionSuccessScreenFactoryProvider.get());
    }
}
