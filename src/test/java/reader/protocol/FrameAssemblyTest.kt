package reader.protocol

import org.junit.Assert.assertEquals
import org.junit.Test
import util.ByteArrayWiper

class FrameAssemblyTest {

    private val frames = mutableListOf<String>()
    private val listener = FrameHandler.FrameListener { frames.add(ByteArrayWiper.bytesToHex(it)) }

    private fun MessageAssembler.push(hex: String) = push(ByteArrayWiper.stringToBytes(hex))

    @Test
    fun assemblerCutsMessagesByTheirLengthAndTrailerFlag() {
        val assembler = MessageAssembler(listener)
        assembler.push("000300002A01")
        assertEquals(emptyList<String>(), frames)
        assembler.push("0203" + "000100802B09DEADBEEF" + "000200002C05")
        assertEquals(listOf("000300002A010203", "000100802B09DEADBEEF"), frames)
        assembler.push("06")
        assertEquals("000200002C0506", frames.last())
        assertEquals(0, assembler.buffer.size)
    }

    @Test
    fun parserEndsAFrameAtTwoConsecutive0E() {
        val parser = FrameParser(listener)
        parser.push(ByteArrayWiper.stringToBytes("410E"))
        parser.push(ByteArrayWiper.stringToBytes("0E420E410E0E"))
        assertEquals(listOf("410E0E", "420E410E0E"), frames)
    }

    @Test
    fun parsersOfTwoStreamsKeepTheirOwnPending0E() {
        val first = FrameParser(listener)
        val second = FrameParser(listener)
        first.push(ByteArrayWiper.stringToBytes("410E"))
        second.push(ByteArrayWiper.stringToBytes("0E"))
        assertEquals(emptyList<String>(), frames)
        first.push(ByteArrayWiper.stringToBytes("0E"))
        assertEquals(listOf("410E0E"), frames)
    }
}
