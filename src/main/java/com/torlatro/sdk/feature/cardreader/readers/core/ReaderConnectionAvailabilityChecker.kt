/*
 * Declares an observable availability state with two cases; the property type is fully qualified
 * because the nested State class hides the common State type.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Tells whether readers can be reached: Bluetooth is on, or a reader is connected anyway.
 */
interface ReaderConnectionAvailabilityChecker {
    sealed class State {
        object Available : State() {
            override fun toString() = "Available"
        }

        object BluetoothDisabled : State() {
            override fun toString() = "BluetoothDisabled"
        }
    }

    val state: com.torlatro.sdk.commons.state.State<State>
}
