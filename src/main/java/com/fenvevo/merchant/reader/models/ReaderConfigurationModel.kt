/*
 * A singleton that caches the reader payment setting from the backend's configuration answer. A
 * settings update is posted through the given rpcReaderManager, and its answer refreshes the cache
 * before the caller's handler runs.
 */
package com.fenvevo.merchant.reader.models

import com.fenvevo.merchant.reader.helpers.RpcEventProgressHelper
import com.fenvevo.merchant.reader.network.rpcActions.rpcActionUpdateSettings
import com.fenvevo.merchant.reader.network.rpcEventGetReaderConfigurationDetails
import com.fenvevo.merchant.reader.network.rpcReaderManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The merchant's reader configuration, as the backend last sent it.
 */
@Singleton
class ReaderConfigurationModel @Inject constructor() {

    /** Null until the backend sent it. */
    var readerPaymentFeatureSetting: FeatureSetting? = null

    /**
     * Sends the settings change; the configuration in the answer is kept before [callback] hears it.
     */
    fun sendUserSettingsUpdate(
        action: rpcActionUpdateSettings,
        callback: RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetReaderConfigurationDetails>,
        rpcReaderManager: rpcReaderManager,
    ) {
        rpcReaderManager.postAction(action) { event ->
            if (event.isSuccessful && event is rpcEventGetReaderConfigurationDetails) {
                // A null setting in the answer keeps the previous value rather than clearing it.
                event.readerPaymentFeatureSetting?.let { readerPaymentFeatureSetting = it }
            }
            // Called for every answer, successful or not, after any cache update.
            callback.onResponse(event)
        }
    }
}
