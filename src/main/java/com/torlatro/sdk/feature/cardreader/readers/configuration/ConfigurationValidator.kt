/*
 * Checks that a configuration payload holds the named commands a reader needs. create picks the
 * required names from the reader's model and software version, then wraps the set in
 * ConfigurationValidatorImpl.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal interface ConfigurationValidator {
    fun isValid(payload: ConfigPayload): Boolean

    companion object {
        fun create(readerInfo: CardReaderInfo): ConfigurationValidator = when (readerInfo.model) {
            ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.DatecsV3, ReaderModel.DatecsTouchV1 -> hashSetOf(
                "CONFIGURATION",
                "SOFTWARE_UPDATE",
                "RESET_DEVICE",
                "DESCRIPTORS_RESPONSE",
                "INIT_TRANSACTION"
            ).also {
                // Gratuity capture is required only from this version code up. For example,
                // 0x1000800 needs five names and 0x1000801 needs six.
                if (readerInfo.software.softwareVersionCode >= 0x1000801L) it.add("CAPTURE_GRATUITY")
            }
        }.let {
            ConfigurationValidatorImpl(it)
        }
    }
}
