/*
 * Injection contract of the result screens. A component comes from Factory.create with a Context
 * and the host's TxResultComponent, then injects each fragment through its own overload.
 */
package com.fenvevo.txresult.di.dagger

import android.content.Context
import com.fenvevo.txresult.api.di.dagger.TxResultComponent
import com.fenvevo.txresult.failed.TransactionFailedFragment
import com.fenvevo.txresult.success.TransactionSuccessFragment

/**
 * Injects the transaction result screens.
 */
interface TxResultInternalComponent {
    fun inject(transactionSuccessFragment: TransactionSuccessFragment)

    fun inject(transactionFailedFragment: TransactionFailedFragment)

    interface Factory {
        fun create(context: Context, txResultComponent: TxResultComponent): TxResultInternalComponent
    }
}
