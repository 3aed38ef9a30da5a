/*
 * Loads the paired readers as a small state machine. Start and Stop come from outside, Forget
 * removes one reader by its tag, and the Internal actions carry the results back in. The states
 * run from Loading to Empty, Readers or Failed, and Bluetooth being off is a state of its own.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

/**
 * Loads the paired readers for the reader settings, and forgets one on request.
 */
internal interface ReadersInfoLoader {
    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)

    sealed class State {
        object Initial : State() {
            override fun toString() = "Initial"
        }

        object BluetoothDisabled : State() {
            override fun toString() = "BluetoothDisabled"
        }

        object Loading : State() {
            override fun toString() = "Loading"
        }

        // Empty is a state of its own rather than Readers with an empty list, so callers can
        // branch on it without checking a size.
        object Empty : State() {
            override fun toString() = "Empty"
        }

        class Readers(val readers: List<CardReaderState>) : State() {
            override fun toString() = "Readers"
        }

        // Forgetting keeps the readers list, so the list is still at hand while one reader is
        // removed.
        class Forgetting(val tag: String, val readers: List<CardReaderState>) : State() {
            override fun toString() = "Forgetting"
        }

        // toString puts the error in brackets, for example Failed[NotAuthenticated].
        class Failed(val error: Error) : State() {
            override fun toString() = "Failed[$error]"
        }
    }

    sealed class Action {
        object Start : Action() {
            override fun toString() = "Start"
        }

        object Stop : Action() {
            override fun toString() = "Stop"
        }

        class Forget(val tag: String) : Action() {
            override fun toString() = "Forget"
        }

        /**
         * Internal is sealed apart from the public actions, so a when over Action can handle the
         * inner results as one group.
         */
        sealed class Internal : Action() {
            object NoUserProfile : Internal() {
                override fun toString() = "NoUserProfile"
            }

            object Loading : Internal() {
                override fun toString() = "Loading"
            }

            object Empty : Internal() {
                override fun toString() = "Empty"
            }

            class Readers(val readers: List<CardReaderState>) : Internal() {
                override fun toString() = "Readers"
            }

            object BluetoothDisabled : Internal() {
                override fun toString() = "BluetoothDisabled"
            }

            object ReaderConnectionAvailable : Internal() {
                override fun toString() = "ReaderConnectionAvailable"
            }
        }
    }

    /**
     * Cancelled and NotAuthenticated are the only causes that Failed can hold.
     */
    enum class Error { Cancelled, NotAuthenticated }

    companion object {
        /**
         * The connection availability checker may be null; create passes it on unchanged.
         */
        fun create(
            eventsLoop: EventsLoop,
            readersManager: ReadersManager,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?
        ): ReadersInfoLoader = ReadersInfoLoaderImpl(eventsLoop, readersManager, readerConnectionAvailabilityChecker)
    }
}
