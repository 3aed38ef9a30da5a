/*
 * Turns reader traffic into commands and back. Decoding reads chunks through readData until a
 * crone prefix appears and then collects the payload length that the header announces. It wraps
 * those bytes as a response container, decrypts the container when it is encrypted, and returns
 * the command only if every validity check passes. Encoding wraps a command in a request
 * container, which is encrypted when a ChannelEncryption is given. The reader-info pair sends a
 * fixed device-info request and maps the answer to a ReaderInfo. The logger is the only shared
 * state, and each decode call uses its own buffers.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.EncryptedResponseContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.PlainResponseContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.RequestContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.ResponseContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toReaderColor
import com.torlatro.sdk.io.toHexString
import okio.Buffer

internal class CroneCommandParserImpl : CroneCommandParser {
    private val logger = Log["CroneCommandParser"]

    override suspend fun decode(encryption: () -> ChannelEncryption?, readData: ReadData): CroneCommand? {
        val container = receiveContainer(readData) ?: run {
            logger.e("Cannot read response")
            return null
        }

        return when (container) {
            is PlainResponseContainer -> container.toCommand()
            is EncryptedResponseContainer -> {
                val enc = encryption() ?: run {
                    logger.e("Encrypted command received while encryption is not set")
                    // With no encryption available, the encrypted container is dropped and decode
                    // runs again to read the next container from readData.
                    return decode(encryption, readData)
                }
                val plainContainer = container.decrypt(enc)
                if (plainContainer.isValid) plainContainer.toCommand() else {
                    logger.e("Response container is not valid after decrypted")
                    null
                }
            }
            else -> throw IllegalStateException("Unexpected response type")
        }?.takeIf {
            it.isValid.also { isValid ->
                if (!isValid) logger.e("Response command is not valid: $it")
            }
        }
    }

    override fun encode(command: CroneCommand, encryption: ChannelEncryption?): ByteArray {
        // Encrypted requests always use session 0 and take their sequence from the command, while
        // plain requests carry only the raw command bytes.
        val container = encryption?.let {
            RequestContainer.wrap(
                encryption = it,
                session = 0,
                sequence = command.sequence.toInt(),
                command.rawData()
            )
        } ?: RequestContainer.wrap(command.rawData())

        return container.rawData()
    }

    override fun encodeReaderInfoCommand(encryption: ChannelEncryption?, fetchBtAddress: Boolean): ByteArray {
        val commandBuilder = CommandBuilder(
            sequence = 1,
            command = 0x0101
        )

        val data = byteArrayOf(0xc3.toByte(), 0xc2.toByte(), 0xcc.toByte())

        // Setting fetchBtAddress appends the btKey byte, so the payload grows from three bytes to
        // four.
        val dataOrBTAddressData = if (fetchBtAddress) {
            val btKey = 0xd3.toByte()
            data + btKey
        } else {
            data
        }

        val command = commandBuilder.data(
            dataOrBTAddressData
        ).build()

        return encode(command, encryption)
    }

        /**
         * Each pass trims bytes before the prefix, so the returned array starts at the prefix and
         * holds at least the 6-byte header. For example, a chunk of 0x05 0x11 0x00 plus three more
         * bytes drops the 0x05 and stops.
         */
        private suspend fun readUntilCronePrefix(readData: ReadData): ByteArray? = Buffer().use { buffer ->
            // 6 is the container header size
            while (!buffer.skipBytesUntilCronePrefix() || buffer.size < 6) {
                buffer.write(readData() ?: run {
                    logger.e("Cannot read data with crone prefix")
                    return null
                })
            }

            buffer.readByteArray()
        }

        // Drops the bytes before the crone prefix (0x11 followed by 0x00 or 0x80) and tells whether the prefix was found
        private fun Buffer.skipBytesUntilCronePrefix(): Boolean {
            var res = false
            var skip = 0L
            val peek = peek()
            while (!peek.exhausted() && !res) {
                if (peek.readByte() != 0x11.toByte()) {
                    skip += 1
                } else {
                    // A trailing 0x11 is not counted for skipping, so it stays buffered until the
                    // next chunk shows the byte after it.
                    if (peek.exhausted()) continue
                    val b = peek.readByte()
                    if (b == 0x00.toByte() || b == 0x80.toByte()) {
                        res = true
                        continue
                    }
                    // A 0x11 followed by any other byte is discarded together with that byte.
                    skip += 2
                }
            }
            // Peeking consumed nothing, so the counted bytes are removed from the real buffer
            // here.
            this.skip(skip)
            return res
        }

        private fun parseSize(data: ByteArray): Int =
            Buffer().use {
                // Header bytes 4 and 5 are read as a big-endian short.
                it.write(data, 4, 2)
                it.readShort().toInt()
            }

        private suspend fun receiveContainer(readData: ReadData): ResponseContainer? = Buffer().use { buf ->
            val data = readUntilCronePrefix(readData) ?: return null

            val size = parseSize(data)

            // Bytes still due are the announced size, minus the payload bytes already read, plus
            // one. For example, size 10 with 8 bytes read leaves 10 - 2 + 1 = 9.
            buf.write(data)
            // 6 is the container header size
            var rest = size - (data.size - 6) + 1

            while (rest > 0) {
                val nextData = readData() ?: run {
                    logger.e("Cannot read partial data for container")
                    return null
                }
                buf.write(nextData)
                rest -= nextData.size
            }

            // A negative rest means the last chunk overshot, so that many trailing bytes are cut;
            // a rest of -3 drops the final 3.
            buf.readByteArray().let { buffer ->
                val buff = if (rest < 0) buffer.sliceArray(0 until buffer.size + rest) else buffer
                ResponseContainer.wrap(buff).also {
                    // A nonzero status rejects the container even when its structure is valid.
                    if (!it.isValid || it.status != 0)
                        return logger.e("Response container is not valid. Status: ${it.status} Data: ${buff.toHexString()}")
                            .let { null }
                }
            }
        }

    /**
     * The result needs the serial and a recognised model, or it is null; the colour is always
     * mapped and the Bluetooth address may be null.
     */
    override suspend fun decodeReaderInfo(encryption: () -> ChannelEncryption?, readData: ReadData): ReaderInfo? {
        val deviceInfoResponse = decode(encryption, readData)?.toDeviceInfo() ?: run {
            logger.e("Cannot fetch get device info response")
            return null
        }
        val serialNumber = deviceInfoResponse.serial ?: run {
            logger.e("Cannot read serial number")
            return null
        }
        val readerModel = deviceInfoResponse.hardwareModel?.toReaderModel() ?: run {
            logger.e("Cannot parse reader model: ${deviceInfoResponse.hardwareModel}")
            return null
        }

        return ReaderInfo(
            serialNumber,
            readerModel,
            deviceInfoResponse.readerColor.toReaderColor(),
            bluetoothAddress = deviceInfoResponse.bluetoothAddress
        )
    }
}
