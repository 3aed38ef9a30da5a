/*
 * Defines the bonding contract: an observable State stream driven by Action inputs. It also has a
 * factory that picks the vendor bonder implementation by reader model. Callers send Start and then
 * react to state changes, such as ConfirmCode or AdvertisingStopNeeded, by sending the matching
 * action. This continues until Done or Failed. The V2 and V3 bonders are given a reader factory
 * lambda instead of a reader.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import android.content.Context
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV2
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV2
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV3
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import coroutines.dispatcher

interface ReaderBonder {
    /**
     * Reasons carried by State.Failed.
     */
    enum class Error {
        Cancelled,
        Failed,
        TransportError,
        InvalidHardware,
        CodeRejected,
        ConfirmCodeTimeout,
        InvalidPublicKey,
        InvalidNonce,
        NoEncryption
    }

    /**
     * States published through the state property. Done and Failed carry the bonding result.
     */
    sealed class State {
        object Initial : ReaderBonder.State()
        object Connecting : ReaderBonder.State()
        /**
         * toString returns only the state name, so the code value does not appear in the string
         * form.
         */
        class ConfirmCode(val code: Int) : ReaderBonder.State() {
            override fun toString(): String = "ConfirmCode"
        }
        class ConfirmCodeOnReader(val code: Int) : ReaderBonder.State() {
            override fun toString(): String = "ConfirmCodeOnReader"
        }
        object AdvertisingStopNeeded : ReaderBonder.State() {
            override fun toString(): String = "AdvertisingStopNeeded"
        }

        object Finalizing : ReaderBonder.State() {
            override fun toString(): String = "Finalizing"
        }

        /**
         * Carries the tag and CardReaderInfo produced by a successful bond.
         */
        class Done(val tag: String, val info: CardReaderInfo) : ReaderBonder.State() {
            override fun toString(): String = "Done"
        }

        /**
         * Unlike the other states, its string form includes the error.
         */
        class Failed(val error: ReaderBonder.Error) : ReaderBonder.State() {
            override fun toString(): String = "Failed[$error]"
        }
    }

    /**
     * Inputs accepted by action. The states above show which action the flow is waiting for.
     */
    sealed class Action {
        object Start : ReaderBonder.Action() {
            override fun toString(): String = "Start"
        }
        object Stop : ReaderBonder.Action() {
            override fun toString(): String = "Stop"
        }
        object ConfirmCode : ReaderBonder.Action() {
            override fun toString(): String = "ConfirmCode"
        }

        object ContinueBonding : ReaderBonder.Action() {
            override fun toString(): String = "ContinueBonding"
        }
    }

    /**
     * Observable stream of the bonding progress.
     */
    val state: com.torlatro.sdk.commons.state.State<ReaderBonder.State>

    /**
     * Feeds an Action into the bonder, which may advance state.
     */
    fun action(action: ReaderBonder.Action)

    companion object {
        // Chooses the implementation by model. Only the V2 and V3 branches use context,
        // keyStorage, color and userConfigState. The V1 branch uses bluetooth directly.
        internal fun create(
            context: Context,
            bluetooth: Bluetooth,
            manager: ReadersManager,
            keyStorage: EncryptionKeysStorage,
            model: ReaderModel,
            name: String,
            address: String,
            color: ReaderColor,
            userConfigState: com.torlatro.sdk.commons.state.State<UserConfig?>,
            usbManager: UsbManager,
            transactionsManager: TransactionsManager
        ): ReaderBonder = when (model) {
            ReaderModel.DatecsV1 -> {
                // Bonds over a classic Bluetooth peripheral looked up by address. It does not use
                // a transport repository.
                ReaderBonderV1(bluetooth, bluetooth.peripheral(address, 1), name, manager)
            }
            ReaderModel.DatecsV2 -> {
                // Creates a new transport repository for each bonder. The reader factory lambda
                // captures it.
                val repository = ReaderTransportRepository.create(context)
                val readers = EventsLoop.readers
                // The DatecsReaderV2 is constructed only when the bonder invokes readerFactory,
                // with a dispatcher obtained at that time.
                ReaderBonderV2(manager, keyStorage, readers, address, readerFactory = {
                    DatecsReaderV2(dispatcher(), name, address, color, userConfigState, repository)
                })
            }
            // Same wiring as V2, but with the V3 bonder and the V3 reader type.
            ReaderModel.DatecsV3 -> {
                val repository = ReaderTransportRepository.create(context)
                val readers = EventsLoop.readers
                ReaderBonderV3(manager, keyStorage, readers, address, readerFactory = {
                    DatecsReaderV3(dispatcher(), name, address, color, userConfigState, repository)
                })
            }
            // Creating a bonder for this model throws AssertionError, so callers must not request
            // pairing for it.
            ReaderModel.DatecsTouchV1 -> {
                throw AssertionError("Not supported reader")
            }
        }
    }
}
