/*
 * Wraps one ReaderScanner per reader model behind a simpler picker state: start() builds a fresh
 * scanner through the factory and enters Scanning, and stop() returns to Initial. Every state
 * change passes through mutate, which reacts only to entering or leaving Scanning by attaching or
 * detaching the observer and sending Start or Stop to the inner scanner. The observer runs on the
 * events loop and copies the inner scanner's device list into the picker's Scanning state.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderModelPickerScanner.State.Scanning

internal class ReaderModelPickerScannerImpl(
    override val readerModel: ReaderModel,
    private val eventsLoop: EventsLoop,
    private val readerScannerFactory: (ReaderModel) -> ReaderScanner,
    initialState: ReaderModelPickerScanner.State = ReaderModelPickerScanner.State.Initial,
) : ReaderModelPickerScanner {

    /**
     * The mutate callback receives the old and new state on every update, so side effects follow
     * the transition rather than the caller.
     */
    override val state = MutableState.create(initialState) { old, new -> mutate(old, new) }

    private val readerScannerObserver = object : StateObserver<ReaderScanner.State> {
        override fun onNext(value: ReaderScanner.State) {
            // Found devices are only taken over while the picker is still scanning
            if (value is ReaderScanner.State.Scanning) {
                // Only the device list is replaced, and model and scanner are kept; if the picker
                // has already left Scanning the state stays as it is, so a late scanner event
                // cannot bring Scanning back.
                state.update { old ->
                    if (old is Scanning) Scanning(old.model, value.devices, old.readerScanner) else old
                }
            }
        }
    }

    /**
     * A Scanning to Scanning update, such as a new device list, matches neither branch, so the
     * inner scanner is not restarted for each batch of devices.
     */
    private fun mutate(old: ReaderModelPickerScanner.State, newState: ReaderModelPickerScanner.State) {
        val wasScanning = old is Scanning
        if (!wasScanning && newState is Scanning) {
            // The observer is attached before Start is sent, so state changes caused by Start can
            // reach it.
            newState.readerScanner.state.addObserver(readerScannerObserver, eventsLoop)
            newState.readerScanner.action(ReaderScanner.Action.Start)
        }
        if (wasScanning && newState !is Scanning) {
            old as Scanning
            // Detaching before Stop means the inner scanner's stopping states no longer feed the
            // picker.
            old.readerScanner.state.removeObserver(readerScannerObserver)
            old.readerScanner.action(ReaderScanner.Action.Stop)
        }
    }

    override fun start() = state.update {
        // Calling start twice without stop in between throws AssertionError.
        if (it !is ReaderModelPickerScanner.State.Initial) throw AssertionError("Should stop before starting again")
        Scanning(
            readerModel,
            emptyList(),
            readerScannerFactory(readerModel)
        )
    }

    override fun stop() {
        // Allowed from any state; if the picker was Scanning, mutate stops the inner scanner, and
        // if it was already Initial nothing else happens.
        state.update { ReaderModelPickerScanner.State.Initial }
    }
}
