/*
 * Dependencies the host must expose. DaggerTxResultInternalComponent calls these getters again on
 * every injection, so the host's implementation decides whether instances are shared.
 */
package com.fenvevo.txresult.api.di.dagger

import com.fenvevo.base.CoroutinesDispatcherProvider
import com.fenvevo.base.common.eventbus.EventBusWrapper
import com.fenvevo.base.common.permission.PermissionUtils
import com.fenvevo.print.contract.ReceiptPrintingHelperApi
import com.fenvevo.print.contract.helper.FailureReasonStringMapper
import com.fenvevo.txresult.api.TxResultApi

/**
 * What the transaction result screens take from the host's component.
 */
interface TxResultComponent {
    fun txResultApi(): TxResultApi

    /**
     * Used both by the success screen's setup and by each PrintReceiptUseCase built from this
     * component.
     */
    fun printerApi(): ReceiptPrintingHelperApi

    fun failureReasonStringMapper(): FailureReasonStringMapper

    fun permissionUtils(): PermissionUtils

    fun eventBusWrapper(): EventBusWrapper

    fun coroutinesDispatcherProvider(): CoroutinesDispatcherProvider
}
