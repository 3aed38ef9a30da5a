/*
 * Declares a per-model scanner that the picker starts and stops, whose Scanning state reports the
 * devices found so far for its readerModel together with the ReaderScanner in use.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal interface ReaderModelPickerScanner {
    val readerModel: ReaderModel

    val state: com.torlatro.sdk.commons.state.State<ReaderModelPickerScanner.State>

    fun start(): Boolean

    fun stop()

    sealed class State {
        object Initial : State()

        class Scanning(
            val model: ReaderModel,
            val detected: List<Device>,
            val readerScanner: ReaderScanner
        ) : State()
    }
}
