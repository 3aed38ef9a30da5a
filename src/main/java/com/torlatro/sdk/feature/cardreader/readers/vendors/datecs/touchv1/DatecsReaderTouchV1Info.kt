/*
 * Gathers the touch reader's display name, its direct-pair identifier and whether the device is
 * the touch hardware.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.core.R
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build

/**
 * The on-device touch reader: its name, the tag it is saved under, and whether this device is the
 * touch hardware at all.
 */
internal class DatecsReaderTouchV1Info(
    val name: String,
    val tag: String,
    val isDatecsReaderTouchHardware: Boolean,
) {
    companion object {
        /**
         * All three values are read once, when this is called, and kept; the name uses the
         * context's locale at that moment.
         */
        fun create(context: Context) = DatecsReaderTouchV1Info(
            context.getString(R.string.card_reader_datecs_touch_V1),
            ReaderModel.DatecsTouchV1.identifierInDirectPair(),
            Build.isTorlatroTerminal(),
        )
    }
}
