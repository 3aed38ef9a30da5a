/*
 * Models a card reader as one of three states. All three share a tag, reader info and an
 * active-transaction flag. Only Connected also carries battery and software update state,
 * transaction and configuring flags, and the reader handle.
 */
package com.torlatro.sdk.feature.cardreader.readers

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState

sealed class CardReaderState {
    abstract val tag: String
    abstract val info: CardReaderInfo
    abstract val hasActiveTransaction: Boolean

    /**
     * Disconnected and Sleeping both default to no active transaction.
     */
    class Disconnected(
        override val tag: String,
        override val info: CardReaderInfo,
        override val hasActiveTransaction: Boolean = false,
        internal val disabled: Boolean = false
    ) : CardReaderState() {
        override fun toString() = "Disconnected"
    }

    class Sleeping(
        override val tag: String,
        override val info: CardReaderInfo,
        override val hasActiveTransaction: Boolean = false,
    ) : CardReaderState() {
        override fun toString() = "Sleeping"
    }

    /**
     * hasActiveTransaction has no default here, so every Connected value must state it explicitly.
     */
    class Connected(
        override val tag: String,
        override val info: CardReaderInfo,
        override val hasActiveTransaction: Boolean,
        val batteryState: ReaderBatteryState,
        val updateState: ReaderSoftwareUpdateState,
        internal val inTransaction: Boolean = false,
        val configuring: Boolean = false,
        val reader: Reader
    ) : CardReaderState() {
        /**
         * Gives only the state name, so info, battery and reader details stay out of logs.
         */
        override fun toString() = "Connected"
    }
}
