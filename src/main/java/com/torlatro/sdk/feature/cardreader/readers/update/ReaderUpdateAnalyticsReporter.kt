/*
 * Sends an analytics event when a connected reader's update state moves into a new step. Repeats,
 * and states that are not connected, send nothing.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState
import org.json.JSONObject

/**
 * Reports where a connected reader's software update goes: started, rebooting, failed, finished.
 */
internal class ReaderUpdateAnalyticsReporter(private val analytics: Analytics) {

    fun report(old: CardReaderState, new: CardReaderState) {
        // before is null when the old state was not connected, so an InProgress update seen right
        // after connecting still counts as Started.
        val before = (old as? CardReaderState.Connected)?.updateState
        val after = (new as? CardReaderState.Connected)?.updateState ?: return
        val action = when {
            // Ticks from 10% to 20% stay InProgress and send nothing; Finished needs UpToDate
            // right after Rebooting, so UpToDate after a failure sends nothing.
            after is ReaderSoftwareUpdateState.InProgress && before !is ReaderSoftwareUpdateState.InProgress -> "Started"
            after is ReaderSoftwareUpdateState.Rebooting && before !is ReaderSoftwareUpdateState.Rebooting -> "Rebooting"
            after is ReaderSoftwareUpdateState.Failed && before !is ReaderSoftwareUpdateState.Failed -> "Failed"
            after is ReaderSoftwareUpdateState.UpToDate && before is ReaderSoftwareUpdateState.Rebooting -> "Finished"
            else -> return
        }
        val payload = JSONObject()
            .put("serialNumber", new.info.serial)
            .put("readerType", new.info.model.identifier(new.info.capabilities))
        if (after is ReaderSoftwareUpdateState.Failed) payload.put("error", after.error.toString())
        analytics.dispatch(Gdp.Event("CardReader", "SoftwareUpdate", "Background", action, payload))
    }
}
