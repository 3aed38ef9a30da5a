/*
 * Persists paired card readers in the "readers" table through DatabaseWrapper. replace writes a
 * row with removed set to 0, and disable flips removed to 1 instead of deleting. query reads back
 * only rows not removed, rebuilding each CardReaderInfo from columns by index.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.ContentValues
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo

internal class ReadersStorageImpl(private val db: DatabaseWrapper) : ReadersStorage {

    override fun disable(tag: String): Boolean {
        val values = ContentValues().apply {
            put("removed", 1)
        }

        // True when at least one row with this tag was updated; an unknown tag gives false.
        return db.update("readers", values, "tag = ?", arrayOf(tag)) != 0
    }

    /**
     * Walks the cursor until moveToNext fails; a null cursor yields an empty list.
     */
    override fun query(): List<Pair<String, CardReaderInfo>> =
        db.query("readers", ReadersStorage.PROJECTION, "removed = 0").use { cursor ->
            generateSequence { cursor?.takeIf { it.moveToNext() } }.mapNotNull {
                // Column indexes here must follow the order of ReadersStorage.PROJECTION; rows
                // whose model does not deserialize are skipped.
                val model = ReaderModel.CREATOR.deserialize(it.getInt(2)) ?: return@mapNotNull null
                val capabilities = ReaderCapabilities.decodeFromInt(it.getLong(9))
                val softwareInfo = ReaderSoftwareInfo(
                    it.getLong(5),
                    it.getString(6),
                    it.getString(7),
                    it.getString(8)
                )
                val tag = it.getString(0) to CardReaderInfo(
                    model,
                    it.getString(1),
                    ReaderColor.CREATOR.deserialize(it.getInt(3)),
                    it.getString(4),
                    capabilities,
                    softwareInfo,
                    it.getInt(10)
                )

                tag
            }.distinctBy { (tag, info) ->
                // Integrated readers are told apart by model, all others by tag
                if (info.capabilities.isIntegratedReader) {
                    // distinctBy keeps the first row per key, so two integrated readers of one
                    // model under tags A and B collapse to whichever row the cursor returned
                    // first.
                    info.model.name
                } else {
                    tag
                }
            }.toList()
        }

    override fun replace(tag: String, info: CardReaderInfo) {
        db.insert("readers", ContentValues().apply {
            put("tag", tag)
            put("name", info.name)
            // Writing removed as 0 makes a previously disabled tag visible to query again.
            put("removed", 0)
            put("model", info.model.serialize())
            put("color", info.color.serialize())
            put("serial", info.serial)
            put("pa_version_code", info.software.softwareVersionCode)
            put("pa_version_name", info.software.softwareVersionName)
            put("fw_version", info.software.firmwareVersion)
            put("ble_version", info.software.bluetoothVersion)
            put("hw_capabilities", info.capabilities.encodeToLong())
            put("dukpt_ksn_size", info.dukptKsnSize)
        })
    }
}
