/*
 * Decides, from a possibly null user config, whether V3 reader models are offered, and adjusts a
 * list of supported models to match that decision.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * V3 readers are offered only to users with the V3 beta feature.
 */
internal interface V3ReaderBetaFlagManager {
    fun isV3ReaderEnabled(userConfig: UserConfig?): Boolean

    fun updateSupportedReaderModels(userConfig: UserConfig?, supportedReaderModels: List<ReaderModel>): List<ReaderModel>

    companion object {
        fun create(): V3ReaderBetaFlagManager = V3ReaderBetaFlagManagerImpl()
    }
}
