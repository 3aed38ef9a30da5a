/*
 * Parses a raw BLE advertising payload into an AdvertData by walking its length-prefixed fields.
 * create reads each field's length and type byte and passes the field body to a helper. The helper
 * either appends to a shared collection (the services list or the manufacturer SparseArray) or
 * sets a name, and then parsing moves to the next field. Parsing stops at a zero length or at a
 * field that would run past the array end, and keeps whatever was read up to that point.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.util.SparseArray
import java.util.UUID

class AdvertDataFactoryImpl : AdvertDataFactory {

    /**
     * A null payload gives an empty services list and empty manufacturer data, with both names
     * null.
     */
    override fun create(data: ByteArray?): AdvertData {
        val services = mutableListOf<UUID>()

        val manufacturerData = SparseArray<ByteArray>()
        var shortName: String? = null
        var completeName: String? = null
        if (data != null) {
            var pos = 0
            while (pos < data.size) {
                // The length byte counts the type byte plus the body, so each body is fieldSize -
                // 1 bytes long and starts at pos + 2.
                val fieldSize = data[pos].toUByte().toInt()
                if (fieldSize == 0) {
                    break
                }
                // A field covers indices pos to pos + fieldSize. For a 5-byte array, a length of 4
                // at pos 0 ends at index 4 and passes, while a length of 5 stops parsing.
                if (pos + fieldSize >= data.size) {
                    break
                }

                when (data[pos + 1].toUByte().toInt()) {
                    0x02, 0x03 -> services16bit(data, pos + 2, fieldSize - 1, services)
                    0x04, 0x05 -> services32bit(data, pos + 2, fieldSize - 1, services)
                    0x06, 0x07 -> services128bit(data, pos + 2, fieldSize - 1, services)
                    // Kotlin's String(bytes, offset, length) decodes as UTF-8, and a repeated name
                    // field replaces the earlier one.
                    0x08 -> shortName = String(data, pos + 2, fieldSize - 1)
                    0x09 -> completeName = String(data, pos + 2, fieldSize - 1)
                    0xFF -> manufacturerData(data, pos + 2, fieldSize - 1, manufacturerData)
                    else -> {
                        // unsupported type
                    }
                }
                // Skips the length byte plus the fieldSize bytes it counts.
                pos += fieldSize + 1
            }
        }

        return AdvertData(shortName, completeName, services, manufacturerData)
    }

    /**
     * Reads each 4-byte little-endian value into the top 32 bits of the most significant half,
     * with fixed low bits and a fixed least significant half. Trailing bytes that don't fill a
     * whole entry are ignored.
     */
    private fun services32bit(data: ByteArray, pos: Int, size: Int, services: MutableList<UUID>) {
        var left = size
        var off = pos
        while (left >= 4) {
            val m =
                data[off].toUByte().toLong() or (data[off + 1].toUByte().toLong() shl 8) or (data[off + 2].toUByte().toLong() shl 16) or (data[off + 3].toUByte().toLong() shl 24)
            services.add(
                UUID(
                    (m shl 32) or 0x0000_0000_0000_1000L,
                    -0x7FFF_FF7F_A064_CB05L
                )
            )
            left -= 4
            off += 4
        }
    }

    /**
     * Works like the 32-bit case with 2-byte entries: bytes 0x0D 0x18 give m = 0x180D, so the most
     * significant half is 0x0000180D00001000.
     */
    private fun services16bit(data: ByteArray, pos: Int, size: Int, services: MutableList<UUID>) {
        var left = size
        var off = pos
        while (left >= 2) {
            val m =
                data[off].toUByte().toLong() or (data[off + 1].toUByte().toLong() shl 8)
            services.add(
                UUID(
                    (m shl 32) or 0x0000_0000_0000_1000L,
                    -0x7FFF_FF7F_A064_CB05L
                )
            )
            left -= 2
            off += 2
        }
    }

    private fun services128bit(data: ByteArray, pos: Int, size: Int, services: MutableList<UUID>) {
        var left = size
        var off = pos
        while (left >= 16) {
            var m = 0L
            var l = 0L
            // Bytes arrive least significant first. Bytes off..off+7 build m and bytes
            // off+8..off+15 build l, each read backwards so the last byte ends up highest, which
            // makes l the most significant half.
            for (i in 7 downTo 0) {
                m = m shl 8 or data[off + i].toUByte().toLong()
                l = l shl 8 or data[off + i + 8].toUByte().toLong()
            }
            services.add(UUID(l, m))
            left -= 16
            off += 16
        }
    }

    private fun manufacturerData(
        data: ByteArray,
        pos: Int,
        size: Int,
        manufacturerData: SparseArray<ByteArray>
    ) {
        // The field needs at least the 2-byte key; with size 2 the stored value is an empty array.
        if (size < 2) {
            return
        }
        // The key is little-endian, and a later field with the same key replaces the earlier value
        // in the SparseArray.
        val key = data[pos].toUByte().toInt() or (data[pos + 1].toUByte().toInt() shl 8)
        val value : ByteArray = data.copyOfRange(pos + 2, pos + size)
        manufacturerData.put(key, value)
    }

}
