/*
 * Encodes a tip print command as a hex string and converts it to bytes. The tip amount comes
 * first, followed by either a fixed block or three encoded suggested tips.
 */
package app.receipt2

import receipt.ReceiptType
import util.ByteArrayWiper
import reader.protocol.ReaderCallback

class TipCommand(
    tipInCents: Int,
    private val suggestedTipInCents: IntArray?,
    callback: ReaderCallback
): PrintCommand(ReceiptType.Tip, callback) {

    /**
     * Runs before the property initialisers below, so encodeSuggestedTip only indexes 0 to 2 of an
     * array already checked to hold exactly three entries. A null array skips the check.
     */
    init {
        if(suggestedTipInCents != null && suggestedTipInCents.size != 3) {
            throw IllegalStateException("Only supporting fixed size of 3. Code edition necessary for more flexibility.")
        }
    }

    private val tipInHex = ByteArrayWiper.bytesToHex(ByteArrayWiper.intToBytes(tipInCents, 4, 4, true))
    private val suggestedTipHex = if (suggestedTipInCents == null) {
        "E112C50400000064C504000000C8C5040000012C"
    } else {
        "E021EA09C3010AC404${encodeSuggestedTip(0)}EA09C3010FC404${encodeSuggestedTip(1)}EA09C30114C404${encodeSuggestedTip(2)}"
    }

    private fun encodeSuggestedTip(index: Int) =
        ByteArrayWiper.bytesToHex(ByteArrayWiper.intToBytes(suggestedTipInCents?.get(index) ?: 0, 4, 4, true))

    /**
     * Each branch uses its own fixed prefix, matching its suggested-tip block.
     */
    val bytes: ByteArray = if (suggestedTipInCents == null) {
        "001E00011D001AC004${this.tipInHex}$suggestedTipHex"
    } else {
        "002D00011D0029C004${this.tipInHex}$suggestedTipHex"
    }.let { ByteArrayWiper.stringToBytes(it) }

}
