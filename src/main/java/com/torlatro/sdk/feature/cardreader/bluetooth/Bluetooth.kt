package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.meta.Platform
import java.util.concurrent.TimeUnit

internal interface Bluetooth {

  fun peripheral(address: String, type: Int, requestBigMtu: Boolean = false): Peripheral

  fun peripheral(device: BluetoothDevice): Peripheral

  fun scan(settings: ScannerSettings): BluetoothScanner

  val state: com.torlatro.sdk.commons.state.State<State>

  fun start()
  fun stop()

  fun bondWith(peripheral: Peripheral, timeout: Long, timeUnit: TimeUnit): BondResult

  sealed class State {
    object Working : State()
    object Stopped : State()
    object Disabled : State()
    object Denied : State()
    class Bonding(internal val address: String, internal val lock: BondingLock, internal val nextState: State) : State()

    object LowEnergyScanning : State()
    object ClassicScanning : State()

    class StoppingLowEnergyScan(internal val nextState: State) : State()
    class StoppingClassicScan(internal val nextState: State) : State()
    class Connecting(internal val address: String, internal val nextState: State) : State()

    /**
     * Object states print their bare name. Nested states print their next state inside, e.g.
     * StoppingClassicScan [Working].
     */
    override fun toString(): String {
      return when (this) {
        Working -> "Working"
        Stopped -> "Stopped"
        Disabled -> "Disabled"
        Denied -> "Denied"
        is Bonding -> "Bonding($address)"
        LowEnergyScanning -> "LowEnergyScanning"
        ClassicScanning -> "ClassicScanning"
        is StoppingLowEnergyScan -> "StoppingLowEnergyScan  [$nextState]"
        is StoppingClassicScan -> "StoppingClassicScan [$nextState]"
        is Connecting -> "Connecting[$address]"
      }
    }
  }

  companion object {

    // Shared instance, created on first use
    private var instance: Bluetooth? = null

    /**
     * Synchronized so concurrent first calls build only one BluetoothImpl. Later calls return that
     * instance and ignore their context.
     */
    @Synchronized fun create(context: Context): Bluetooth =
      instance ?: BluetoothImpl(context, Platform, BluetoothBroadcastsReceiver()).also { instance = it }

    /**
     * Created once when the companion initialises and shared by every user of Bluetooth.
     */
    internal val eventsLoop: EventsLoop = EventsLoop.create("bluetooth")
  }
}
