package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import n7.e_2

sealed class ScreenDynamicParameter {

    abstract val name: String
    abstract fun e_2.writeParameterValue()

    fun toByteArray(): ByteArray {
        // use closes the writer even if writing fails. The name is always written as tag 1 before
        // the subclass's value.
        e_2().use {
            it.writeTLVString(1, name)
            it.writeParameterValue()
            return it.s0()
        }
    }

    data class StringParameter(
        override val name: String,
        val value: String
    ) : ScreenDynamicParameter() {
        override fun e_2.writeParameterValue() {
            // String values are written under tag 2.
            i().writeTLVString(2, value)
        }
    }
}
