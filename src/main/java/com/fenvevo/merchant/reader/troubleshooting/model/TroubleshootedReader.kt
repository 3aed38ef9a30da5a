/*
 * Describes the reader being troubleshot by its type and optional serial number, formats the
 * serial for display and tells which types have dedicated troubleshooting.
 */
package com.fenvevo.merchant.reader.troubleshooting.model

import com.fenvevo.merchant.reader.models.Reader.Type

import java.io.Serializable

public class TroubleshootedReader(
    public val readerType: Type,
    public val serialNumber: String? = null,
) : Serializable {
    public fun hasSerialNumber(): Boolean = serialNumber != null

    /**
     * For example, serial "123" gives " #123", with a leading space for appending, while null
     * gives an empty string.
     */
    public fun getFormattedSerialNumber(): String = serialNumber?.let { " #$it" }.orEmpty()

    /**
     * With no else branch, every Type must be listed here, so a new type fails to compile until it
     * is classified.
     */
    public fun hasDedicatedTroubleshooting(): Boolean = when (readerType) {
        Type.AIR, Type.SOLO, Type.THREE_G, Type.SOLO_UL -> true

        Type.PIN_PLUS, Type.PIN_PLUS_CLESS, Type.PIN_PLUS_LITE, Type.AIR_LITE -> false
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TroubleshootedReader

        if (readerType != other.readerType) return false
        if (serialNumber != other.serialNumber) return false

        return true
    }

    override fun hashCode(): Int = super.hashCode()

    override fun toString(): String =
        "TroubleshootedReader(readerType=$readerType, serialNumber=$serialNumber)"
}
