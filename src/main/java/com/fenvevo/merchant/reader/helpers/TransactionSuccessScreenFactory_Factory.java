/*
 * Creates TransactionSuccessScreenFactory objects from a single TxResultApi. get() resolves the
 * provider, casts its value and passes it to newInstance(), which calls the constructor, so each
 * call yields a new object.
 */
package com.fenvevo.merchant.reader.helpers;

import javax.inject.Provider;
import dagger.internal.Factory;

import com.fenvevo.txresult.api.TxResultApi;

public final class TransactionSuccessScreenFactory_Factory implements Factory<TransactionSuccessScreenFactory> {
    private final Provider txResultApiProvider;

    public TransactionSuccessScreenFactory_Factory(Provider txResultApiProvider) {
        this.txResultApiProvider = txResultApiProvider;
    }

    public static TransactionSuccessScreenFactory_Factory create(Provider txResultApiProvider) {
        return new TransactionSuccessScreenFactory_Factory(txResultApiProvider);
    }

    public static TransactionSuccessScreenFactory newInstance(TxResultApi txResultApi) {
        return new TransactionSuccessScreenFactory(txResultApi);
    }

    @Override
    public TransactionSuccessScreenFactory get() {
        // A provider that supplies anything other than a TxResultApi fails here with
        // ClassCastException.
        return newInstance((TxResultApi) this.txResultApiProvider.get());
    }
}
