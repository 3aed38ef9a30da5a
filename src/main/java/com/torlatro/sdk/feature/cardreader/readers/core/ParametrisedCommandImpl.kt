/*
 * Turns a hex command template into an ordered list of blocks, each either literal bytes or a
 * named placeholder, and builds final byte arrays from them. A template comes from a JSON
 * descriptor, from a plain hex string, or from the binary form that serialize writes and
 * deserialize reads back in the same order. The total byte size is fixed once, when the command is
 * created. A Builder collects parameter values by name, then build walks the blocks in order,
 * copying literal bytes and encoding each value into its slot.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

internal class ParametrisedCommandImpl(
    private val blocks: List<CommandBlock>,
    override val hasChecksum: Boolean
) : ParametrisedCommand {

    companion object {
        @Suppress("unchecked_cast")
        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun parse(command: JSONObject): ParametrisedCommand = if (command.has(COMMAND_HEX) && !command.isNull(COMMAND_HEX)) {
            val blocks = mutableListOf<CommandBlock>()
            val hexString = command.getString(COMMAND_HEX)
            val parameters = command.optJSONObject(COMMAND_PARAMETERS)

            val hasChecksum: Boolean = command.optBoolean(COMMAND_HAS_CHECKSUM, false)

            // This is a two-state scan: outside brackets the characters collect as hex digits, a
            // '[' flushes them as a literal block, and a ']' closes a placeholder name. For
            // "A0[amt]FF" with amt given FIXED_LENGTH 4, the blocks are byte A0, a 2-byte
            // placeholder amt and byte FF.
            var state = COMMAND_PARSER_STATE_BYTE
            var start = 0
            var end = 0
            while (end < hexString.length) {
                when (state) {
                    // start marks the first character of the pending hex run. An empty run, as in
                    // a template that begins with '[', adds no block, and an empty name such as
                    // "[]" is rejected below.
                    COMMAND_PARSER_STATE_BYTE -> if (hexString[end] == '[') {
                        if (start < end) {
                            blocks += HexCommandBlock(parseByteArrayString(hexString, start, end - start))
                        }
                        start = end + 1
                        state = COMMAND_PARSER_STATE_PARAMETER
                    }
                    COMMAND_PARSER_STATE_PARAMETER -> if (hexString[end] == ']') {
                        if (start >= end) {
                            throw IOException("Syntax error in parametrized command")
                        }
                        val name = hexString.substring(start, end)
                        // FIXED_LENGTH counts hex characters, so it is halved into bytes with
                        // integer division (3 gives 1). A name with no entry in PARAMETERS, or no
                        // PARAMETERS at all, gets size 0.
                        blocks += with(parameters?.optJSONObject(name)) {
                            PlaceholderCommandBlock(
                                name,
                                (if (this != null)
                                    optInt(COMMAND_PARAM_LENGTH)
                                else 0) / 2
                            )
                        }
                        start = end + 1
                        state = COMMAND_PARSER_STATE_BYTE
                    }
                }
                end++
            }
            // Flushes the hex run after the last placeholder, or the whole string when it has
            // none.
            if (state == COMMAND_PARSER_STATE_BYTE && start < end) {
                blocks += HexCommandBlock(parseByteArrayString(hexString, start, end - start))
            }
            ParametrisedCommandImpl(blocks, hasChecksum)
        } else throw IOException("Mandatory field $COMMAND_HEX does not exist in the command block")

        @JvmStatic
        @Throws(IOException::class)
        fun parse(hex: String, hasChecksum: Boolean): ParametrisedCommandImpl {
            // A plain hex string becomes a single literal block; bracket characters here fail as
            // non-hex digits.
            return ParametrisedCommandImpl(
                blocks = listOf(HexCommandBlock(parseByteArrayString(hex))),
                hasChecksum = hasChecksum
            )
        }

        /**
         * Deserialize the [ParametrisedCommandImpl] instance from the [DataInputStream] given.
         * @param input The [DataInputStream] containing serialized command to be loaded.
         * @throws IOException if an I/O error occurs while reading the command.
         * @return The [ParametrisedCommandImpl] instance deserialized from the input given.
         */
        @Throws(IOException::class)
        fun deserialize(input: DataInputStream): ParametrisedCommandImpl {
            // Named arguments are evaluated in the order written, so the checksum flag is read
            // before the blocks, as serialize writes them. The block count is one unsigned byte (0
            // to 255), and an unknown tag stops reading with IOException.
            return ParametrisedCommandImpl(
                hasChecksum = input.readBoolean(),
                blocks = mutableListOf<CommandBlock>().apply {
                    var count = input.readByte().toInt() and 0xFF
                    while (--count >= 0) {
                        when (val tag = input.readByte().toInt() and 0xFF) {
                            COMMAND_BLOCK_TAG_HEX -> ByteArray(input.readUnsignedShort()).apply {
                                input.readFully(this)
                                add(HexCommandBlock(this))
                            }
                            COMMAND_BLOCK_TAG_PARAMETER -> add(PlaceholderCommandBlock(input.readUTF(), input.readInt()))
                            else -> throw IOException("Unsupported command tag $tag")
                        }
                    }
                }
            )
        }
    }

    /**
     * Only the two classes below are handled by size, serialize and build; any other
     * implementation raises AssertionError there.
     */
    interface CommandBlock

    class HexCommandBlock(val data: ByteArray) : CommandBlock

    /**
     * The size is in bytes, already halved from the JSON hex-character length.
     */
    class PlaceholderCommandBlock(
        val name: String,
        val size: Int
    ) : CommandBlock

    // Total length in bytes of the composed command
    private val size: Int = blocks.sumOf {
        // For the A0[amt]FF example this gives 1 + 2 + 1 = 4, which build uses to allocate the
        // whole array up front.
        when (it) {
            is HexCommandBlock -> it.data.size
            is PlaceholderCommandBlock -> it.size
            else -> throw AssertionError("Unsupported command block ${it::class.java.simpleName}")
        }
    }

    /**
     * Each call returns a fresh builder with its own empty parameter map, sharing this command's
     * blocks and size.
     */
    override fun builder(): ParametrisedCommand.Builder = Builder(hasChecksum)

    @Throws(IOException::class)
    override fun serialize(out: DataOutputStream) = with(out) {
        writeBoolean(hasChecksum)
        // The count is written as one byte and hex lengths as 16 bits; these are the ranges
        // deserialize reads back.
        writeByte(blocks.size)
        blocks.forEach {
            when (it) {
                is HexCommandBlock -> {
                    writeByte(COMMAND_BLOCK_TAG_HEX)
                    writeShort(it.data.size)
                    write(it.data)
                }
                is PlaceholderCommandBlock -> {
                    writeByte(COMMAND_BLOCK_TAG_PARAMETER)
                    writeUTF(it.name)
                    writeInt(it.size)
                }
                else -> throw AssertionError("Unsupported command block ${it::class.java.simpleName}")
            }
        }
    }

    /**
     * It is an inner class, so it reads the outer command's blocks and size directly. build only
     * exposes the checksum flag and does not append a checksum.
     */
    inner class Builder(override val hasChecksum: Boolean) : ParametrisedCommand.Builder {
        /**
         * Assigning the same name again replaces the earlier value, and a name used by several
         * placeholders fills each of them.
         */
        private val params = mutableMapOf<String, Any>()

        private fun encodeParameterValue(value: Byte, dest: ByteArray, offset: Int) {
            dest[offset] = value
        }

        /**
         * The layout is big-endian and right-aligned: the low byte goes into the slot's last
         * position and writing moves left, at most 4 bytes. For 0x1234 in a 3-byte slot this gives
         * 00 12 34, and in a 1-byte slot only 34 is kept. Through toUInt, -1 becomes FF FF FF FF.
         */
        private fun encodeParameterValue(value: Int, dest: ByteArray, offset: Int, size: Int) {
            value.toUInt().run {
                var work = this
                var count = 4
                var curr = offset + size - 1
                while (--count >= 0 && curr >= offset) {
                    dest[curr--] = (work % 0x100U).toByte()
                    work /= 0x100U
                }
            }
        }

        /**
         * Uses the same layout as the Int version, up to 8 bytes.
         */
        private fun encodeParameterValue(value: Long, dest: ByteArray, offset: Int, size: Int) {
            value.toULong().run {
                var work = this
                var count = 8
                var curr = offset + size - 1
                while (--count >= 0 && curr >= offset) {
                    dest[curr--] = (work % 0x100U).toByte()
                    work /= 0x100U
                }
            }
        }

        override fun param(name: String, value: Byte): Builder = apply { params[name] = value }
        override fun param(name: String, value: Int): Builder = apply { params[name] = value }
        override fun param(name: String, value: Long): Builder = apply { params[name] = value }
        override fun param(name: String, value: NumericSequence): Builder = apply { params[name] = value }

        @Throws(IOException::class)
        private fun encodeParameter(name: String, dest: ByteArray, offset: Int, size: Int) {
            // A placeholder whose name was never assigned makes build fail with IOException.
            with(params[name]
                ?: throw IOException("Value for $name parameter was not assigned")
            ) {
                when (this) {
                    is Byte -> {
                        encodeParameterValue(this, dest, offset)
                    }
                    is Int -> {
                        encodeParameterValue(this, dest, offset, size)
                    }
                    is Long -> {
                        encodeParameterValue(this, dest, offset, size)
                    }
                    is NumericSequence -> {
                        encode(dest, offset, size)
                    }
                    else -> throw AssertionError("Unsupported type ${this::class.java.simpleName} for parameter value")
                }
            }
        }

        /**
         * Fills the array block by block, with curr advancing by each block's byte count. Bytes
         * that no value writes stay zero from the new array.
         */
        override fun build(): ByteArray {
            var curr = 0
            return ByteArray(size).also {
                blocks.forEach { block ->
                    curr += when (block) {
                        is HexCommandBlock -> {
                            System.arraycopy(block.data, 0, it, curr, block.data.size)
                            block.data.size
                        }
                        is PlaceholderCommandBlock -> {
                            encodeParameter(block.name, it, curr, block.size)
                            block.size
                        }
                        else -> throw AssertionError("Unsupported command block ${block::class.java.simpleName}")
                    }
                }
            }
        }
    }
}
