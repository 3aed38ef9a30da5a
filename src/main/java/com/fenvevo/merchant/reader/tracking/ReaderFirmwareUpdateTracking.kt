package com.fenvevo.merchant.reader.tracking

import android.os.Bundle
import com.fenvevo.analyticskit.Analytics
import com.fenvevo.merchant.reader.helpers.CardReaderHelper
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager
import com.fenvevo.merchant.reader.util.StringUtils
import javax.inject.Inject

/**
 * An util class that is used to record the firmware update analytics. It tracks the duration and
 * origin versions before and after the firmware update attempt.
 */
class ReaderFirmwareUpdateTracking @Inject constructor(
    private val tracker: Analytics,
    private val cardReaderHelper: CardReaderHelper,
    private val readerPreferencesManager: ReaderPreferencesManager,
) {
    /**
     * One Bundle is reused across calls. Every recordEvent overwrites the same keys before
     * sending.
     */
    private val args: Bundle = Bundle()

    /**
     * Records the firmware update event.
     *
     * @param state as [State] the state of the previous firmware update
     */
    fun recordEvent(state: State) {
        val duration = readerPreferencesManager.firmwareUploadDuration
        args.putString("reader_type", cardReaderHelper.readerModelName)
        args.putString("serial_number", readerPreferencesManager.deviceSerialNumber)
        // The destination version is reported only for a SUCCESS whose saved version differs from
        // the origin captured by recordStartState. A failure or an unchanged version reports
        // "Unknown".
        val destinationMainFirmwareVersion =
            if (state == State.SUCCESS && StringUtils.areBothSemanticVersionsEqual(readerPreferencesManager.savedReaderMainSoftwareVersion, readerPreferencesManager.readerOriginFirmwareVersion).not()) {
                readerPreferencesManager.savedReaderMainSoftwareVersion
            } else {
                "Unknown"
            }
        args.putString(
            "origin_firmware_version",
            readerPreferencesManager.readerOriginFirmwareVersion,
        )
        args.putString(
            "destination_fw_version",
            destinationMainFirmwareVersion,
        )
        args.putString("state", state.name)
        args.putInt("time", duration)
        // Resets the success flag on every call, for both SUCCESS and FAILED, before the event is
        // sent.
        readerPreferencesManager.setIsFirmwareUpdateSuccessful(false)
        tracker.trackEvent(EVENT_READER_FW_UPDATE_DURATION, args)
    }

    /**
     * Records the start of the firmware update process.
     */
    fun recordStartState() {
        // Must run before the update starts. It snapshots the current version as the origin that
        // recordEvent compares against and reports.
        readerPreferencesManager.readerOriginFirmwareVersion = readerPreferencesManager.savedReaderMainSoftwareVersion
    }

    enum class State {
        SUCCESS,
        FAILED,
    }

    companion object {
        private const val EVENT_READER_FW_UPDATE_DURATION = "reader_fw_update_tracking"
    }
}
