/*
 * Hand-built injector for the two result fragments. It sets each fragment's view model factory
 * from the host's TxResultComponent, using the application context its Factory stored. Obtain it
 * through factory().create(...).
 */
package com.fenvevo.txresult.di.dagger

import android.content.Context
import com.fenvevo.txresult.api.di.dagger.TxResultComponent
import com.fenvevo.txresult.failed.TransactionFailedFragment
import com.fenvevo.txresult.failed.TransactionFailedViewModel
import com.fenvevo.txresult.success.TransactionSuccessFragment
import com.fenvevo.txresult.success.TransactionSuccessViewModel
import com.fenvevo.txresult.usecase.PrintReceiptUseCase
import com.fenvevo.txresult.usecase.SetupPrintingUseCase

/**
 * The transaction result screens' component, written as the Dagger generator would: each injection
 * builds the view model factories from the host's component.
 */
class DaggerTxResultInternalComponent private constructor(
    private val context: Context,
    private val txResultComponent: TxResultComponent,
) : TxResultInternalComponent {

    /**
     * Builds a new use case on every call. The success factory therefore receives two separate
     * PrintReceiptUseCase instances, one inside SetupPrintingUseCase and one passed directly.
     */
    private fun printReceiptUseCase() = PrintReceiptUseCase(
        context,
        txResultComponent.printerApi(),
        txResultComponent.permissionUtils(),
        txResultComponent.eventBusWrapper(),
        txResultComponent.coroutinesDispatcherProvider(),
    )

    override fun inject(transactionSuccessFragment: TransactionSuccessFragment) {
        transactionSuccessFragment.viewModelFactory = TransactionSuccessViewModel.TransactionSuccessViewModelFactory(
            txResultComponent.txResultApi(),
            SetupPrintingUseCase(txResultComponent.printerApi(), printReceiptUseCase(), txResultComponent.coroutinesDispatcherProvider()),
            printReceiptUseCase(),
            txResultComponent.failureReasonStringMapper(),
        )
    }

    override fun inject(transactionFailedFragment: TransactionFailedFragment) {
        // The failure screen needs only txResultApi, so no printing dependency is built for it.
        transactionFailedFragment.viewModelFactory =
            TransactionFailedViewModel.TransactionFailedViewModelFactory(txResultComponent.txResultApi())
    }

    private class Factory : TxResultInternalComponent.Factory {
        /**
         * Only the application context is stored, so a component that outlives the fragment
         * doesn't hold an activity.
         */
        override fun create(context: Context, txResultComponent: TxResultComponent): TxResultInternalComponent =
            DaggerTxResultInternalComponent(context.applicationContext, txResultComponent)
    }

    companion object {
        /**
         * The only way to obtain a Factory, since the nested class is private.
         */
        @JvmStatic
        fun factory(): TxResultInternalComponent.Factory = Factory()
    }
}
