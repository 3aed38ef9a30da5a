/*
 * Turns reader settings state changes into pairing analytics events. An event is sent only on a
 * move into BondSuccess or BondFailed from a state of another class.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import org.json.JSONObject

/**
 * Reports how pairing a reader ends: bonded, or failed and why.
 */
internal class ReaderConnectorAnalyticsReporter(private val analytics: Analytics) {
    fun report(old: ReaderSettings.State, new: ReaderSettings.State) {
        // Comparing classes rather than values drops repeats: a BondFailed followed by another
        // BondFailed with a new error sends nothing.
        if (old::class == new::class) return
        // org.json removes a key that is put with null, so a pairing with no direct type sends no
        // directPair field at all.
        when (new) {
            is ReaderSettings.State.BondSuccess -> dispatch(
                "Bonded", JSONObject().put("readerType", new.info.model.toString()).put("directPair", new.directlyPairType?.name)
            )
            is ReaderSettings.State.BondFailed -> dispatch(
                "BondFailed", JSONObject().put("readerType", new.model.toString()).put("error", new.error.toString())
                    .put("directPair", new.directlyPairType?.name)
            )
            else -> Unit
        }
    }

    private fun dispatch(action: String, payload: JSONObject) =
        analytics.dispatch(Gdp.Event("CardReader", "Pairing", "ReaderSettings", action, payload))
}
