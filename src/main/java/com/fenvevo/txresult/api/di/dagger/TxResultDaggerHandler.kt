/*
 * Keeps one internal Dagger component for the module, built from a Context and an outside
 * TxResultComponent; setupDaggerHandler must run before getTxResultInternalComponent is called.
 */
package com.fenvevo.txresult.api.di.dagger

import android.content.Context
import com.fenvevo.txresult.di.dagger.DaggerTxResultInternalComponent
import com.fenvevo.txresult.di.dagger.TxResultInternalComponent

object TxResultDaggerHandler {

    /**
     * Reading this before setup throws UninitializedPropertyAccessException; calling setup again
     * replaces the component.
     */
    private lateinit var txResultInternalComponent: TxResultInternalComponent

    internal fun getTxResultInternalComponent(): TxResultInternalComponent =
        txResultInternalComponent

    fun setupDaggerHandler(context: Context, txResultComponent: TxResultComponent) {
        txResultInternalComponent = DaggerTxResultInternalComponent.factory()
            .create(context, txResultComponent)
    }
}
