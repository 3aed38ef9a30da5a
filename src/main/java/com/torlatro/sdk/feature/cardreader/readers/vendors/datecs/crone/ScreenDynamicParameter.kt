/*
 * Serialises a named screen parameter. The name is written first through writeTLVString with 1,
 * then each subclass appends its own value (here a string, with 2), and the buffer's bytes are
 * read out.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import okio.Buffer

sealed class ScreenDynamicParameter {

    abstract val name: String
    abstract fun Buffer.writeParameterValue()

    fun toByteArray(): ByteArray {
        Buffer().use {
            it.writeTLVString(1, name)
            it.writeParameterValue()
            return it.readByteArray()
        }
    }

    data class StringParameter(
        override val name: String,
        val value: String
    ) : ScreenDynamicParameter() {
        override fun Buffer.writeParameterValue() {
            buffer.writeTLVString(2, value)
        }
    }
}
