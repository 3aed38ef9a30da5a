/*
 * Holds one reader model's offline payment policy and converts it to and from a binary stream.
 * serialize writes the fields in a fixed order and deserialize reads them back in that same order,
 * so the two methods must be changed together. Each list is written as an int count followed by
 * that many UTF strings. Reading fails with IOException when the stored reader model id cannot be
 * mapped back to a model.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

data class OfflineConfig(
    val readerModel: ReaderModel,
    val isAvailable: Boolean,
    val storageCountLimit: Int,
    val storageAmountLimit: Long,
    val approveAmountMin: Long,
    val approveAmountMax: Long,
    val tvrMask: String,
    val tsiMask: String,
    val approveEntryModes: List<String>,
    val disallowedAids: List<String>,
    val unexpiredApplication: Boolean,
) {
    /**
     * Only the sign of each bound is checked: min 0 with max 5000 passes, while any negative bound
     * such as max -1 fails.
     */
    fun isApprovePolicyValid(): Boolean {
        return !(approveAmountMin < 0 || approveAmountMax < 0)
    }

    @Throws(IOException::class)
    fun serialize(out: DataOutputStream) {
        // The reader model is stored as the int its serialize returns and is mapped back through
        // ReaderModel.CREATOR on read.
        out.writeInt(readerModel.serialize()) // int reader model
        out.writeBoolean(isAvailable)
        out.writeInt(storageCountLimit)
        out.writeLong(storageAmountLimit)
        out.writeLong(approveAmountMin)
        out.writeLong(approveAmountMax)
        out.writeUTF(tvrMask) // utf tvr mask
        out.writeUTF(tsiMask) // utf tsi mask
        // The size comes first so that deserialize knows how many strings follow; an empty list
        // writes just a zero.
        out.writeInt(approveEntryModes.size) // utf[] approved entry modes
        for (mode in approveEntryModes) out.writeUTF(mode)
        out.writeInt(disallowedAids.size) // utf[] disallowed AIDs
        for (aid in disallowedAids) out.writeUTF(aid)
        out.writeBoolean(unexpiredApplication)
    }

    companion object {
        @Throws(IOException::class)
        fun deserialize(inp: DataInputStream): OfflineConfig {
            val readerModelId = inp.readInt()
            // An id that CREATOR cannot map yields null, which becomes an IOException naming the
            // id, so nothing after it is read.
            val readerModel = ReaderModel.CREATOR.deserialize(readerModelId)?: throw IOException("Unknown reader model "+readerModelId)
            val isAvailable = inp.readBoolean()
            val storageCountLimit = inp.readInt()
            val storageAmountLimit = inp.readLong()
            val approveAmountMin = inp.readLong()
            val approveAmountMax = inp.readLong()
            val tvrMask = inp.readUTF()
            val tsiMask = inp.readUTF()
            val approveEntryModes = ArrayList<String>()
            // The range bound is evaluated once before looping, so the count is consumed ahead of
            // the strings it covers.
            for (i in 0 until inp.readInt()) {
                approveEntryModes.add(inp.readUTF())
            }
            val disallowedAids = ArrayList<String>()
            for (i in 0 until inp.readInt()) {
                disallowedAids.add(inp.readUTF())
            }
            val unexpiredApplication = inp.readBoolean()
            return OfflineConfig(
                readerModel,
                isAvailable,
                storageCountLimit,
                storageAmountLimit,
                approveAmountMin,
                approveAmountMax,
                tvrMask,
                tsiMask,
                approveEntryModes,
                disallowedAids,
                unexpiredApplication,
            )
        }
    }
}
