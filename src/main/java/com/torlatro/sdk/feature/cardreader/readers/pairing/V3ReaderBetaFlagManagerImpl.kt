/*
 * Offers the DatecsV3 reader model only to users whose beta features contain the V3 flag, and
 * filters it out of model lists otherwise.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal class V3ReaderBetaFlagManagerImpl : V3ReaderBetaFlagManager {

    override fun isV3ReaderEnabled(userConfig: UserConfig?): Boolean {
        // A null config, user info or beta feature list counts as disabled.
        return userConfig?.userInfo?.betaFeatures?.contains(BETA_FLAG_V3_READER) ?: false
    }

    override fun updateSupportedReaderModels(
        userConfig: UserConfig?,
        readerModels: List<ReaderModel>
    ): List<ReaderModel> {
        return if (isV3ReaderEnabled(userConfig)) {
            readerModels
        } else {
            readerModels.filter { it != ReaderModel.DatecsV3 }
        }
    }
}
