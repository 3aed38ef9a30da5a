/*
 * Names where a reader stands with its software: already up to date, or an update in progress with
 * its percentage done.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.update

/**
 * Where a reader is with its software update.
 */
interface ReaderUpdateStatus {
    object UpToDate : ReaderUpdateStatus {
        override fun toString() = "UpToDate"
    }

    /**
     * [progress] is the share done, in percent.
     */
    interface InProgress : ReaderUpdateStatus {
        val progress: Double
    }
}
