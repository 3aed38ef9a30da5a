/*
 * Routes both Solo printer calls, the connection check and receipt printing, through one gate on
 * the config's SDK flag. Outside SDK mode each call delegates to its use case. In SDK mode the
 * call returns a feature-disabled failure without touching the printer.
 */
package com.fenvevo.merchant.reader.controllers

import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.merchant.reader.controllers.usecase.GetIsSoloPrinterConnectedUseCase
import com.fenvevo.merchant.reader.controllers.usecase.PrintWithSoloPrinterUseCase

import javax.inject.Inject

import com.fenvevo.reader.core.printer.SoloPrinterError
import com.fenvevo.reader.core.printer.SoloPrinterResult

/**
 * Controller for communication with Solo Printer.
 */
class SoloPrinterController @Inject constructor(
    private val getIsSoloPrinterConnectedUseCase: GetIsSoloPrinterConnectedUseCase,
    private val printWithSoloPrinterUseCase: PrintWithSoloPrinterUseCase,
    private val configProvider: ConfigProvider,
) : SoloPrinterControllerApi {

    override suspend fun isSoloPrinterConnected(): SoloPrinterResult =
        runIfSoloPrinterFeatureEnabled {
            getIsSoloPrinterConnectedUseCase.invoke()
        }

    override suspend fun printWithSoloPrinter(receiptData: ByteArray): SoloPrinterResult =
        runIfSoloPrinterFeatureEnabled {
            printWithSoloPrinterUseCase.invoke(receiptData)
        }

    // The feature is disabled when running as SDK
    private inline fun <reified T> runIfSoloPrinterFeatureEnabled(block: () -> T): T =
        configProvider.isSdk.also { "isSoloPrinterFeatureEnabled = [ $it ]" }
            .run {
                // When isSdk is true the block never runs, so no use case is invoked and callers
                // get SOLO_PRINTER_FEATURE_DISABLED.
                when (this) {
                    // Both callers use SoloPrinterResult as T, so casting this Failure to T
                    // matches their return type.
                    true -> SoloPrinterResult.Failure(
                        error = SoloPrinterError.SOLO_PRINTER_FEATURE_DISABLED
                    )
                    false -> block()
                }
            } as T
}
