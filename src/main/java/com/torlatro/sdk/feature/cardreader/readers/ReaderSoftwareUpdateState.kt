package com.torlatro.sdk.feature.cardreader.readers

import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError

/**
 * Represents the software update state for the particular card reader.
 */
sealed class ReaderSoftwareUpdateState {

    /**
     * The software update state is unknown
     */
    object Unknown : ReaderSoftwareUpdateState()

    /**
     * The reader is already up to date
     */
    object UpToDate : ReaderSoftwareUpdateState()

    /**
     * Software update is in progress
     *
     * @param progress the current progress of the software update
     * @param startTimeInElapsedRealtime the reader software update start time in elapsed realtime
     */
    class InProgress(
        val progress: Double,
        val startTimeInElapsedRealtime: Long
    ) : ReaderSoftwareUpdateState()

    /**
     * Software update failed for some reason
     *
     * @param error the error about why the update failed
     * @param stopTimeInElapsedRealtime the time in elapsed realtime when the update stopped.
     */
    class Failed(
        val error: UpdateReaderError,
        val stopTimeInElapsedRealtime: Long
    ) : ReaderSoftwareUpdateState()

    /**
     * The reader is rebooting.
     *
     * @param rebootingTimeInElapsedRealtime the instant reader reboot is initiated
     */
    class Rebooting(
        val rebootingTimeInElapsedRealtime: Long
    ) : ReaderSoftwareUpdateState()
}
