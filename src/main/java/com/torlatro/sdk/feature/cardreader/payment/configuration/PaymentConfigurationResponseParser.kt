/*
 * Declares the parser of the configuration answer, which throws IOException on bad input, and maps
 * reader entry names to models. toReaderModel takes the text after "DATECS_DEVICE_", so
 * "DATECS_DEVICE_TOUCH_V1" gives DatecsTouchV1. An unknown suffix, or a name without that prefix,
 * gives null.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.io.IOException

/**
 * Reads the backend's payment configuration answer.
 */
internal interface PaymentConfigurationResponseParser {
    @Throws(IOException::class)
    fun parse(json: String): PaymentConfigurationResponse

    companion object {
        fun create(): PaymentConfigurationResponseParser = PaymentConfigurationResponseParserImpl()
    }
}

/**
 * The reader model of a reader entry of the configuration ("DATECS_DEVICE_V2", ...).
 */
internal fun String.toReaderModel(): ReaderModel? = when (substringAfter("DATECS_DEVICE_", "")) {
    "V1" -> ReaderModel.DatecsV1
    "V2" -> ReaderModel.DatecsV2
    "V3" -> ReaderModel.DatecsV3
    "TOUCH_V1" -> ReaderModel.DatecsTouchV1
    else -> null
}
