/*
 * Makes sure the reader payment feature setting is ON. It returns true at once when the setting
 * already is ON. Otherwise it suspends while the configuration model sends a settings update that
 * turns "reader_payment" on through the RPC reader manager. It then resumes with the result
 * reported to the progress callback: true on success, false on error. There is no timeout here, so
 * the caller waits until the callback fires or the coroutine is cancelled.
 */
package com.fenvevo.merchant.reader.plugandplay

import com.fenvevo.merchant.reader.helpers.RpcEventProgressHelper
import com.fenvevo.merchant.reader.models.FeatureSetting
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel
import com.fenvevo.merchant.reader.network.rpcActions.rpcActionUpdateSettings
import com.fenvevo.merchant.reader.network.rpcEventGetReaderConfigurationDetails
import com.fenvevo.merchant.reader.network.rpcEvents.rpcEvent
import com.fenvevo.merchant.reader.network.rpcReaderManager
import kotlinx.coroutines.suspendCancellableCoroutine
import logging.Logger
import javax.inject.Inject

class EnableCardReaderPaymentOptionUseCase @Inject constructor(
    private val readerConfigurationModel: ReaderConfigurationModel,
    private val rpcReaderManager: rpcReaderManager
) {

    suspend operator fun invoke(): Boolean {
        // Checks the cached setting first, so no RPC is made when the feature is already on.
        return if (isCardReaderOptionAvailable()) {
            true
        } else {
            enableCardReaderOption()
        }
    }

    private suspend fun enableCardReaderOption(): Boolean {
        return suspendCancellableCoroutine {

            // This callback is the only path that resumes the coroutine; a success gives true and
            // an error gives false.
            val callback = object : RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetReaderConfigurationDetails>() {
                val onCancelLogMsg = "Failed to resume with result because coroutine was cancelled"

                override fun onSuccess(event: rpcEventGetReaderConfigurationDetails) {
                    // The lambda runs only if the coroutine was cancelled before this resume, and
                    // it just logs a warning.
                    it.resume(true) {
                        Logger.warning(onCancelLogMsg)
                    }
                }

                override fun onError(event: rpcEvent?) {
                    event?.printableErrorMessage
                    it.resume(false) {
                        Logger.warning(onCancelLogMsg)
                    }
                }
            }
            // Builds the change request from the feature name and FeatureSetting.ON.name; the
            // reply comes back through callback.
            readerConfigurationModel.sendUserSettingsUpdate(
                rpcActionUpdateSettings.changeFeatureSetting(
                    "reader_payment",
                    FeatureSetting.ON.name
                ),
                callback,
                rpcReaderManager
            )

            it.invokeOnCancellation {  }
        }
    }

    private fun isCardReaderOptionAvailable(): Boolean {
        // Any value other than ON counts as not available and leads to the update.
        return readerConfigurationModel.readerPaymentFeatureSetting == FeatureSetting.ON
    }
}
