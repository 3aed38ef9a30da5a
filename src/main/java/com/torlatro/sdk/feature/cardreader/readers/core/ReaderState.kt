/*
 * Declares marker interfaces for the reader's lifecycle, from Initial through connecting, sleep
 * and configuration to transactions. The kinds differ in what they expose: nothing before
 * configuration, info from NotConfigured on, and info and stats once configured. Updating alone
 * also carries the ReaderConfiguration, so code that needs the configuration during an update can
 * take it from the state.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration

/**
 * The state of a reader. Each reader declares its own states; they implement the kinds below
 * that the readers manager, the state managers and the payment engine tell apart.
 */
interface ReaderState {
    interface Initial : ReaderState
    interface Connecting : ReaderState
    interface Disconnecting : ReaderState
    interface Disconnected : ReaderState
    interface FallingInSleep : ReaderState
    interface Sleeping : ReaderState
    interface WakingUp : ReaderState

    /**
     * Connected, but the reader has not told what it is yet.
     */
    interface Unknown : ReaderState

    /**
     * The reader is of no supported kind.
     */
    interface Invalid : ReaderState

    /**
     * info is available before configuration, so the reader's identity is known while it is still
     * unconfigured.
     */
    interface NotConfigured : ReaderState {
        val info: CardReaderInfo
    }

    interface Configuring : ReaderState {
        val info: CardReaderInfo
    }

    interface Configured : ReaderState {
        val info: CardReaderInfo
        val stats: CardReaderStats
    }

    /**
     * Configured and running a software update, or checking whether one is due.
     */
    interface Updating : ReaderState {
        val info: CardReaderInfo
        val stats: CardReaderStats
        val configuration: ReaderConfiguration
    }

    interface Ready : ReaderState {
        val info: CardReaderInfo
        val stats: CardReaderStats
    }

    interface WaitingForAmount : ReaderState {
        val info: CardReaderInfo
        val stats: CardReaderStats
    }

    interface InTransaction : ReaderState {
        val info: CardReaderInfo
        val stats: CardReaderStats
    }
}
