/*
 * Gives the reader software-update states fixed integer codes, from -1 for Unknown to 2 for
 * Necessary, with a round-trip through serialize and deserialize.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.configuration

import kotlin.jvm.JvmStatic

enum class ReaderSoftwareUpdate(private val value: Int) {
    Unknown(-1),
    UpToDate(0),
    Available(1),
    Necessary(2);

    fun serialize(): Int = value

    companion object {
        @JvmStatic
        fun deserialize(value: Int): ReaderSoftwareUpdate {
            // Codes outside -1 to 2 throw AssertionError instead of mapping to Unknown.
            return values().firstOrNull { it.value == value }
                ?: throw AssertionError("Unknown ReaderSoftwareUpdate value $value")
        }
    }
}
