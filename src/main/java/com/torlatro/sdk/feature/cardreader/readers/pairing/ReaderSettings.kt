/*
 * Models the reader settings flow as a state machine. The screens send Actions and read the
 * current State, and each state carries the helper object doing its work: a readers loader, a
 * model picker, a scanner or a bonder. The helpers report back through the internal StateChanged
 * actions, so every change, whether it comes from the user or from a helper, passes through
 * action. create takes factories rather than instances, so a fresh scanner can be made per model
 * and a fresh bonder per model and device.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import java.util.UUID

/**
 * Lazy, so the log object is made on first access and then reused.
 */
private val readerSettingsLog by lazy { Log.get("ReaderSettings") }
/**
 * Lets pairing code write Log.readerSettings to reach that one shared log.
 */
internal val Log.Companion.readerSettings: Log get() = readerSettingsLog

/**
 * The reader settings screens' model: the paired readers, and pairing a new one by picking its
 * model, scanning and bonding, or directly from a plugged-in or linked reader.
 */
interface ReaderSettings {
    /**
     * Written with its full name because the nested sealed State would otherwise shadow this
     * commons State type.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    /**
     * This is the single entry point for changes: the user's actions and the internal helper
     * reports both arrive here.
     */
    fun action(action: Action)

    /**
     * Every state's toString is a fixed name, with only BondFailed adding its error, so logs never
     * show readers, devices or codes.
     */
    sealed class State {
        object Initial : State() {
            override fun toString() = "Initial"
        }

        /**
         * Waits for Bluetooth; [nextState] goes on once it is back.
         */
        class BluetoothDisabled(internal val nextState: State) : State() {
            override fun toString() = "BluetoothDisabled"
        }

        // Loading has an internal constructor, so only this module builds it; outside code can
        // read directPair but never sees the loader.
        class Loading internal constructor(
            internal val invalidateIfEmpty: Boolean,
            internal val readersInfoLoader: ReadersInfoLoader,
            val directPair: DirectPairData? = null
        ) : State() {
            override fun toString() = "Loading"
        }

        // directPair has no default here, so whoever builds the list state must say explicitly
        // whether a direct pair is pending.
        class Readers internal constructor(
            val readers: List<CardReaderState>,
            internal val readersInfoLoader: ReadersInfoLoader,
            val directPair: DirectPairData?
        ) : State() {
            override fun toString() = "Readers"
        }

        // The picker is internal, so the screens see only that models are loading.
        class LoadingModels internal constructor(internal val readerModelPicker: ReaderModelPicker) : State() {
            override fun toString() = "LoadingModels"
        }

        // Each AvailableModel pairs a model with the devices of that model already found, for the
        // model picking screen.
        class SelectModel internal constructor(
            val availableModels: List<AvailableModel>,
            internal val readerModelPicker: ReaderModelPicker
        ) : State() {
            override fun toString() = "SelectModel"
        }

        // PowerOnReader, StartPairingMode, Info and ConnectWithUsb carry just the model and
        // whether it was picked automatically, with no helper object.
        class PowerOnReader(val model: ReaderModel, val isModelAutoSelected: Boolean) : State() {
            override fun toString() = "PowerOnReader"
        }

        class StartPairingMode(val model: ReaderModel, val isModelAutoSelected: Boolean) : State() {
            override fun toString() = "StartPairingMode"
        }

        class Info(val model: ReaderModel, val isModelAutoSelected: Boolean) : State() {
            override fun toString() = "Info"
        }

        class ConnectWithUsb(val model: ReaderModel, val isModelAutoSelected: Boolean) : State() {
            override fun toString() = "ConnectWithUsb"
        }

        // devices is a read-only list, so every new set of found readers needs a new Scanning
        // state built around the same scanner.
        class Scanning internal constructor(
            val model: ReaderModel,
            val devices: List<Device>,
            val isModelAutoSelected: Boolean,
            internal val readerScanner: ReaderScanner
        ) : State() {
            override fun toString() = "Scanning"
        }

        // The direct variant keeps the DirectPairData in place of the auto-select flag.
        class DirectPairScanning internal constructor(
            val model: ReaderModel,
            val devices: List<Device>,
            val directPair: DirectPairData,
            internal val readerScanner: ReaderScanner
        ) : State() {
            override fun toString() = "DirectPairScanning"
        }

        // Holds only the DirectPairData; no model or device is kept.
        class DirectPairFailed internal constructor(val directPair: DirectPairData) : State() {
            override fun toString() = "DirectPairFailed"
        }

        // CheckingBondStatus is the only state from a chosen device onward that holds no
        // ReaderBonder.
        class CheckingBondStatus internal constructor(
            val model: ReaderModel,
            val device: Device,
            val isModelAutoSelected: Boolean,
            val directlyPairType: DirectPairType?
        ) : State() {
            override fun toString() = "CheckingBondStatus"
        }

        // From Bonding through FinalizingBonding, each state carries the same model, device, flags
        // and ReaderBonder; directlyPairType may be null.
        class Bonding internal constructor(
            val model: ReaderModel,
            val device: Device,
            val isModelAutoSelected: Boolean,
            val directlyPairType: DirectPairType?,
            internal val readerBonder: ReaderBonder
        ) : State() {
            override fun toString() = "Bonding"
        }

        class AdvertisingStopNeeded internal constructor(
            val model: ReaderModel,
            val device: Device,
            val isModelAutoSelected: Boolean,
            val directlyPairType: DirectPairType?,
            internal val readerBonder: ReaderBonder
        ) : State() {
            override fun toString() = "AdvertisingStopNeeded"
        }

        // The ConfirmCode action carries no value, so the code the user confirms is the one held
        // in this state.
        class ConfirmCode internal constructor(
            val code: Int,
            val model: ReaderModel,
            val device: Device,
            val isModelAutoSelected: Boolean,
            val directlyPairType: DirectPairType?,
            internal val readerBonder: ReaderBonder
        ) : State() {
            override fun toString() = "ConfirmCode"
        }

        class ConfirmCodeOnReader internal constructor(
            val code: Int,
            val model: ReaderModel,
            val device: Device,
            val isModelAutoSelected: Boolean,
            val directlyPairType: DirectPairType?,
            internal val readerBonder: ReaderBonder
        ) : State() {
            override fun toString() = "ConfirmCodeOnReader"
        }

        class FinalizingBonding internal constructor(
            val model: ReaderModel,
            val device: Device,
            val isModelAutoSelected: Boolean,
            val directlyPairType: DirectPairType?,
            internal val readerBonder: ReaderBonder
        ) : State() {
            override fun toString() = "FinalizingBonding"
        }

        // BondSuccess keeps only the tag, the reader info and the direct type; the analytics
        // reporter reads info.model and directlyPairType from it.
        class BondSuccess(val tag: String, val info: CardReaderInfo, val directlyPairType: DirectPairType?) : State() {
            override fun toString() = "BondSuccess"
        }

        // BondFailed keeps the model, device and both flags of the failed attempt.
        class BondFailed(
            val error: ReaderBonder.Error,
            val model: ReaderModel,
            val device: Device,
            val isModelAutoSelected: Boolean,
            val directlyPairType: DirectPairType?
        ) : State() {
            override fun toString() = "BondFailed[$error]"
        }

        object Invalid : State() {
            override fun toString() = "Invalid"
        }
    }

    /**
     * Actions without data are objects and the others are classes; toString adds the model only
     * for SelectModel, so addresses and tags stay out of logs.
     */
    sealed class Action {
        /**
         * directPair defaults to null, so Start() with no argument passes no direct pair.
         */
        class Start(val directPair: DirectPairData? = null) : Action() {
            override fun toString() = "Start"
        }

        object Stop : Action() {
            override fun toString() = "Stop"
        }

        /**
         * Back one screen.
         */
        object Return : Action() {
            override fun toString() = "Return"
        }

        object Continue : Action() {
            override fun toString() = "Continue"
        }

        /**
         * The reader to forget is named by its tag, the key ReadersStorage keeps readers under.
         */
        class Forget(val tag: String) : Action() {
            override fun toString() = "Forget"
        }

        /**
         * Pair a new reader.
         */
        object ConnectReader : Action() {
            override fun toString() = "ConnectReader"
        }

        class SelectModel(val model: ReaderModel) : Action() {
            override fun toString() = "SelectModel[$model]"
        }

        /**
         * The device to bond is named by address, the address field of a found Device.
         */
        class BondDevice(val address: String) : Action() {
            override fun toString() = "BondDevice"
        }

        /**
         * The user saw the same code on the reader.
         */
        object ConfirmCode : Action() {
            override fun toString() = "ConfirmCode"
        }

        object Info : Action() {
            override fun toString() = "Info"
        }

        object ConnectWithUsb : Action() {
            override fun toString() = "ConnectWithUsb"
        }

        /**
         * Unlike Start, SwitchToDirectPair has no default, so even a null direct pair must be
         * passed explicitly.
         */
        class SwitchToDirectPair(val directPair: DirectPairData?) : Action() {
            override fun toString() = "SwitchToDirectPair"
        }

        object DirectPairFailed : Action() {
            override fun toString() = "DirectPairFailed"
        }

        object ResetDirectPair : Action() {
            override fun toString() = "ResetDirectPair"
        }

        /**
         * These internal actions wrap a helper's new state, and being internal, only this module
         * can send them.
         */
        internal class ReadersInfoLoaderStateChanged(val state: ReadersInfoLoader.State) : Action() {
            override fun toString() = "ReadersInfoLoader[${state}]"
        }

        internal class ReaderModelPickerStateChanged(val state: ReaderModelPicker.State) : Action() {
            override fun toString() = "ReaderModelPicker[${state}]"
        }

        internal class ReaderScannerStateChanged(val state: ReaderScanner.State) : Action() {
            override fun toString() = "ReaderScanner[${state}]"
        }

        internal class ReaderBonderStateChanged(val state: ReaderBonder.State) : Action() {
            override fun toString() = "ReaderBonder[${state}]"
        }

        /**
         * The manager's state changes also arrive as actions, so they pass through action like
         * every other change.
         */
        internal class ReadersManagerStateChanged(val state: ReadersManager.State) : Action() {
            override fun toString() = "ReadersManager[${state}]"
        }
    }

    /**
     * create builds the analytics reporter from analytics itself; the scanner factory takes a
     * model and the bonder factory takes a model and a device.
     */
    companion object {
        internal fun create(
            id: UUID,
            readersManager: ReadersManager,
            analytics: Analytics,
            readersInfoLoaderFactory: () -> ReadersInfoLoader,
            readerModelPickerFactory: () -> ReaderModelPicker,
            readerScannerFactory: (ReaderModel) -> ReaderScanner,
            readerBonderFactory: (ReaderModel, Device) -> ReaderBonder,
            eventsLoop: EventsLoop
        ): ReaderSettings = ReaderSettingsImpl(
            id, readersManager, ReaderConnectorAnalyticsReporter(analytics), readersInfoLoaderFactory,
            readerModelPickerFactory, readerScannerFactory, readerBonderFactory, eventsLoop
        )
    }
}
