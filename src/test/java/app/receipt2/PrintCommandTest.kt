/*
 * Checks the bytes that TipCommand and CartCommand build, compared as hex through
 * ByteArrayWiper.bytesToHex, and the receipt type each reports. The callback does nothing, since
 * only the built bytes are checked.
 */
package app.receipt2

import com.fenvevo.reader.core.model.ReaderError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import reader.protocol.ReaderCallback
import receipt.ReceiptType
import util.ByteArrayWiper

class PrintCommandTest {

    private val callback = object : ReaderCallback() {
        override fun onError(error: ReaderError) = Unit
        override fun onResult(response: ByteArray) = Unit
    }

    @Test
    fun tipCommandCarriesTheTipAndEitherTheDefaultOrThreeSuggestions() {
        // A null suggestion array is accepted and gives the shorter encoding.
        val plain = TipCommand(250, null, callback)
        assertEquals(ReceiptType.Tip, plain.receiptType)
        assertEquals(
            "001E00011D001AC004000000FAE112C50400000064C504000000C8C5040000012C",
            ByteArrayWiper.bytesToHex(plain.bytes)
        )
        assertEquals(
            "002D00011D0029C004000000FAE021EA09C3010AC40400000064EA09C3010FC404000000C8EA09C30114C4040000012C",
            ByteArrayWiper.bytesToHex(TipCommand(250, intArrayOf(100, 200, 300), callback).bytes)
        )
        // Two suggestions are rejected with IllegalStateException; the accepted inputs shown are
        // none or exactly three.
        assertThrows(IllegalStateException::class.java) { TipCommand(250, intArrayOf(100, 200), callback) }
    }

    @Test
    fun emptyCartShowsItsLabelInNestedTextBlocks() {
        // An empty item list still builds a command; its bytes are read through toBytes, not the
        // bytes property used for TipCommand.
        val cart = CartCommand("Empty", "Total", emptyList(), callback)
        assertEquals(ReceiptType.LiveCart, cart.receiptType)
        assertEquals(
            "1500011711C00100C10100E009E107C005456D707479",
            ByteArrayWiper.bytesToHex(cart.toBytes())
        )
    }
}
