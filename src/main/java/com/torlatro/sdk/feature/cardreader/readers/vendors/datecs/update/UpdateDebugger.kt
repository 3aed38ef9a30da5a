/*
 * Receives each update status the fetcher settles on for a reader. The default in the companion
 * writes each status to the reader-updater log.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus

/**
 * Told of every update status the descriptors fetcher settles on for a reader.
 */
internal interface UpdateDebugger {
    fun onStatus(info: CardReaderInfo, status: ReaderUpdateStatus)

    companion object {
        /**
         * Writes each status to the updater's log.
         */
        val updateDebugger: UpdateDebugger = object : UpdateDebugger {
            // Logs only the model from info, together with the status's own string form.
            override fun onStatus(info: CardReaderInfo, status: ReaderUpdateStatus) =
                Log.readerUpdater.d("Update status of ${info.model}: $status")
        }
    }
}
