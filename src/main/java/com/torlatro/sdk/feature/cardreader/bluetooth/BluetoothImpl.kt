/*
 * Keeps one Bluetooth state machine for the SDK and hands out cached peripherals. Each action goes
 * through action(), which runs the reducer on the current state inside MutableState.update and
 * logs the step. The mutate callback registers the broadcast receiver when the state leaves
 * Stopped and unregisters it when the state returns to Stopped. Broadcast callbacks either become
 * actions or are forwarded to classic peripherals and the classic scanner. Peripherals are cached
 * by address in a map guarded by a lock, and an address holds only the kind, BLE or classic, that
 * was created first. start() sends Resume and, on Android 12 and later, begins a 250 ms permission
 * poll; stop() cancels the poll and sends Pause.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth.State
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth.State.Bonding
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth.State.ClassicScanning
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth.State.Connecting
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth.State.Denied
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth.State.Disabled
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth.State.LowEnergyScanning
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth.State.Stopped
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth.State.StoppingClassicScan
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth.State.StoppingLowEnergyScan
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth.State.Working
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController.Action
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController.Action.Bond
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController.Action.BondState
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController.Action.Bonded
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController.Action.Connect
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController.Action.Connected
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController.Action.Pause
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController.Action.PermissionChange
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController.Action.Resume
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController.Action.StartClassicScan
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController.Action.StartLowEnergyScan
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController.Action.StopClassicScan
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController.Action.StopLowEnergyScan
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController.Action.TurnOff
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController.Action.TurnOn
import com.torlatro.sdk.feature.cardreader.bluetooth.ble.BlePeripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.ble.BleScannerImpl
import com.torlatro.sdk.feature.cardreader.bluetooth.ble.createScanSettings
import com.torlatro.sdk.feature.cardreader.bluetooth.classic.CharacteristicsFactoryImpl
import com.torlatro.sdk.feature.cardreader.bluetooth.classic.ClassicBluetoothScannerHelperImpl
import com.torlatro.sdk.feature.cardreader.bluetooth.classic.ClassicPeripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.classic.ServiceFactoryImpl
import com.torlatro.sdk.meta.AndroidVersion
import com.torlatro.sdk.meta.Platform
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * eventsLoop is shared by both scanners and the permission poll; scanSettings is built from
 * platform.info unless the caller supplies it.
 */
internal class BluetoothImpl(
    private val context: Context,
    private val platform: Platform,
    private val receiver: BluetoothBroadcastsReceiver,
    private val eventsLoop: EventsLoop = Bluetooth.eventsLoop,
    private val scanSettings: ScanSettings = createScanSettings(platform.info)
) : BluetoothController, BluetoothBroadcastsCallbacks {

    companion object {
        /**
         * The same tag is used to schedule and to cancel, so cancelPermissionCheck removes
         * whichever poll is pending.
         */
        private const val BLUETOOTH_PERMISSION_CHECK_TAG = "BLUETOOTH_PERMISSION_CHECK_TAG"
    }

    /**
     * The state starts as Stopped, and the lambda passes each old and new state to mutate, which
     * keeps receiver registration in step with leaving and entering Stopped.
     */
    override val state =
        MutableState.create<State>(
            State.Stopped,
            { old, new -> mutate(old, new) })
    /**
     * Guards only the peripherals map; the reducers and state updates do not take it.
     */
    private val lock = ReentrantLock()
    /**
     * Keyed by address string; the value is whichever BLE or classic peripheral was first created
     * for that address, and entries are never removed here.
     */
    private val peripherals = mutableMapOf<String, Peripheral>()
    /**
     * Receives this as its callback and is also handed to each BlePeripheral this class creates.
     */
    private val bleScanner: BluetoothScannerHelper = BleScannerImpl(this, eventsLoop, platform = platform, settings = scanSettings)
    private val classicScanner: BluetoothScannerHelper = ClassicBluetoothScannerHelperImpl(this, eventsLoop)
    /**
     * Permission result taken at construction; doCheckPermission compares it with a fresh result
     * to detect a change.
     */
    private var cachedAllowed = isAllowed()

    /**
     * Chooses the peripheral kind from the numeric type; any other value, such as DEVICE_TYPE_DUAL
     * or DEVICE_TYPE_UNKNOWN, throws RuntimeException.
     */
    override fun peripheral(address: String, type: Int, requestBigMtu: Boolean): Peripheral {
        return when (type) {
            BluetoothDevice.DEVICE_TYPE_LE -> peripheralBle(address, requestBigMtu)
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> peripheralClassic(address)
            else -> throw RuntimeException("Unsupported device type: $type")
        }
    }

    /**
     * Same dispatch as the address overload, but it uses device.type and builds from the given
     * device without looking it up again.
     */
    override fun peripheral(device: BluetoothDevice): Peripheral {
        return when (device.type) {
            BluetoothDevice.DEVICE_TYPE_LE -> peripheralBle(device)
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> peripheralClassic(device)
            else -> throw RuntimeException("Unsupported device type: ${device.type}")
        }
    }

    /**
     * getOrPut runs under the lock, so concurrent calls for one address get the same instance. If
     * the platform returns no device, the AssertionError propagates out of getOrPut and nothing is
     * stored, so a later call tries again.
     */
    private fun peripheralClassic(address: String): Peripheral {
        val peripheral = lock.withLock {
            peripherals.getOrPut(address) {
                val device = platform.bluetooth.device(address)
                    ?: throw AssertionError("Device is null. Is bluetooth disabled?")
                val characteristicsFactory =
                    CharacteristicsFactoryImpl(device, ConnectionLock.create(device.address, this))
                ClassicPeripheral.create(
                    this,
                    Platform.bluetooth,
                    device,
                    ServiceFactoryImpl(characteristicsFactory)
                )
            }
        }
        // Runs after the lock is released: if this address already maps to a BLE peripheral, check
        // throws IllegalStateException and the cached BLE entry stays in place.
        check(peripheral !is BlePeripheral) { "BLE with the same MAC address was already created" }
        return peripheral
    }

    /**
     * requestBigMtu applies only when the peripheral is first created; a later call for the same
     * address with a different flag gets the cached instance unchanged.
     */
    private fun peripheralBle(address: String, requestBigMtu: Boolean): Peripheral {
        val peripheral = lock.withLock {
            peripherals.getOrPut(address) {
                val device = platform.bluetooth.device(address)
                    ?: throw AssertionError("Device is null. Is bluetooth disabled?")
                BlePeripheral.create(
                    context,
                    this,
                    bleScanner,
                    ConnectionLock.create(device.address, this),
                    device,
                    requestBigMtu
                )
            }
        }
        // A classic entry already stored for this address makes check throw IllegalStateException
        // instead of returning it as BLE.
        check(peripheral !is ClassicPeripheral) { "Classic peripheral with the same MAC address was already created" }
        return peripheral
    }

    /**
     * Builds from the supplied device, so unlike the address overload there is no lookup that can
     * fail with AssertionError.
     */
    private fun peripheralClassic(device: BluetoothDevice): Peripheral {
        val peripheral = lock.withLock {
            val address = device.address
            peripherals.getOrPut(address) {
                val characteristicsFactory =
                    CharacteristicsFactoryImpl(device, ConnectionLock.create(device.address, this))

                ClassicPeripheral.create(
                    this,
                    Platform.bluetooth,
                    device,
                    ServiceFactoryImpl(characteristicsFactory)
                )
            }
        }
        check(peripheral !is BlePeripheral) { "BLE peripheral with the same MAC address was already created" }
        return peripheral
    }

    /**
     * New peripherals from this path pass false for the big MTU request; a cached one keeps
     * whatever flag it was created with.
     */
    private fun peripheralBle(device: BluetoothDevice): Peripheral {
        val peripheral = lock.withLock {
            val address = device.address
            peripherals.getOrPut(address) {
                BlePeripheral.create(
                    context,
                    this,
                    bleScanner,
                    ConnectionLock.create(device.address, this),
                    device,
                    false
                )
            }
        }
        // Rejects an address that is already cached as classic, matching the check in the
        // address-based BLE path.
        check(peripheral !is ClassicPeripheral) { "Classic peripheral with the same MAC address was already created" }
        return peripheral
    }

    /**
     * Dispatches on the state's type to the overload for that type. The when is exhaustive, so a
     * new State subtype fails to compile until it gets its own overload here.
     */
    internal fun reduce(current: State, action: Action): State =
        when (current) {
            is Denied -> reduce(current, action)
            is Disabled -> reduce(current, action)
            is Stopped -> reduce(current, action)
            is Working -> reduce(current, action)
            is Bonding -> reduce(current, action)
            is LowEnergyScanning -> reduce(current, action)
            is ClassicScanning -> reduce(current, action)
            is StoppingLowEnergyScan -> reduce(current, action)
            is StoppingClassicScan -> reduce(current, action)
            is Connecting -> reduce(current, action)
        }

    /**
     * Connecting waits for Connected on its own address, then moves to its stored next state. For
     * example, Connecting("A", Working) with Connected("A") gives Working, and with Connected("B")
     * it stays unchanged. Bond and scan starts wrap a new next state inside the same Connecting.
     */
    private fun reduce(current: Connecting, action: Action) =
        when (action) {
            // Pause drops the pending connection and goes straight to Stopped without waiting for
            // Connected.
            Pause -> Stopped
            TurnOff -> Disabled
            // Permissions are read live at reduce time, not from cachedAllowed.
            PermissionChange -> if (isAllowed()) current else Denied
            TurnOn -> current
            Resume -> current
            is Bond -> Connecting(current.address, Bonding(action.address, action.lock, Working))
            is Bonded -> current
            is BondState -> current
            is StartLowEnergyScan -> Connecting(current.address, LowEnergyScanning)
            is StartClassicScan -> Connecting(current.address, ClassicScanning)
            is StopLowEnergyScan -> current
            is StopClassicScan -> current
            is Connect -> current
            is Connected ->  if (action.address == current.address) current.nextState else current
        }

    /**
     * A classic scan is being stopped; nextState is entered when StopClassicScan arrives, and
     * other actions only rewrite that target. For example, StoppingClassicScan(Working) with
     * Bond(A) gives StoppingClassicScan(Bonding(A, lock, Working)), and StopClassicScan then
     * yields that Bonding.
     */
    private fun reduce(current: StoppingClassicScan, action: Action) =
        when (action) {
            TurnOn -> current
            TurnOff -> Disabled
            PermissionChange -> if (isAllowed()) current else Denied
            // Pause retargets the pending stop to Stopped, so the scan stop still completes before
            // the state reaches Stopped and the receiver is unregistered.
            Pause -> {
                val previous = current.nextState
                if (previous is Stopped) current else StoppingClassicScan(Stopped)
            }
            is Bond -> {
                val previous = current.nextState
                // A target that is Stopped or already Bonding is kept, so a second Bond cannot
                // replace the address that is already queued.
                if (previous is Stopped || previous is Bonding) current else StoppingClassicScan(
                    Bonding(action.address, action.lock, Working)
                )
            }
            is Resume -> {
                val previous = current.nextState
                // Resume revives only a Stopped target, turning it back into Working.
                if (previous is Stopped) StoppingClassicScan(Working) else current
            }
            is StartLowEnergyScan -> {
                val next = current.nextState
                // The target is replaced with LowEnergyScanning only when it is none of the listed
                // types, which is the case for a Working target.
                if (next is Stopped || next is Bonding || next is Connecting || next is LowEnergyScanning || next is ClassicScanning) current else StoppingClassicScan(
                    LowEnergyScanning
                )
            }
            is StartClassicScan -> {
                val next = current.nextState
                if (next is Stopped || next is LowEnergyScanning|| next is ClassicScanning || next is Bonding || next is Connecting) current else StoppingClassicScan(
                    ClassicScanning
                )
            }
            is StopLowEnergyScan -> {
                // Cancels a queued LE scan by resetting the target to Working, while the classic
                // stop is still pending.
                if (current.nextState is LowEnergyScanning) StoppingClassicScan(Working) else current
            }
            is StopClassicScan -> current.nextState
            is Connect -> {
                val next = current.nextState
                // A connect is queued only over a target outside the listed types, such as
                // Working; for example, StoppingClassicScan(Working) with Connect(A) gives
                // StoppingClassicScan(Connecting(A, Working)).
                if (next is Stopped || next is LowEnergyScanning || next is ClassicScanning || next is Bonding) current else StoppingClassicScan(
                    Connecting(action.address, Working)
                )
            }
            else -> current
        }

    /**
     * Mirrors the classic stopping state: nextState is entered when StopLowEnergyScan arrives, and
     * until then actions only rewrite the target.
     */
    private fun reduce(current: StoppingLowEnergyScan, action: Action) =
        when (action) {
            TurnOn -> current
            TurnOff -> Disabled
            PermissionChange -> if (isAllowed()) current else Denied
            // Pause redirects the pending stop to Stopped rather than jumping there, so the LE
            // stop completes first.
            Pause -> {
                val next = current.nextState
                if (next is Stopped) current else StoppingLowEnergyScan(Stopped)
            }
            is Bond -> {
                val next = current.nextState
                // Keeps an existing Stopped or Bonding target, so only one bond can be queued
                // behind the stop.
                if (next is Stopped || next is Bonding) current
                else StoppingLowEnergyScan(Bonding(action.address, action.lock, Working))
            }
            Resume -> {
                val next = current.nextState
                // Only a Stopped target is brought back to Working by Resume.
                if (next is Stopped) StoppingLowEnergyScan(Working) else current
            }
            is StartLowEnergyScan -> {
                val next = current.nextState
                // A new scan target is queued only when nothing listed is already pending,
                // typically over Working.
                if (next is Stopped || next is Bonding || next is Connecting || next is LowEnergyScanning || next is ClassicScanning) current else StoppingLowEnergyScan(
                    LowEnergyScanning
                )
            }
            is StartClassicScan -> {
                val next = current.nextState
                if (next is Stopped || next is Bonding || next is Connecting || next is LowEnergyScanning || next is ClassicScanning) current else StoppingLowEnergyScan(
                    ClassicScanning
                )
            }
            is StopLowEnergyScan -> current.nextState
            is StopClassicScan -> {
                // Drops a queued classic scan by falling back to Working as the target.
                if (current.nextState is ClassicScanning) StoppingLowEnergyScan(Working) else current
            }
            is Connect -> {
                val next = current.nextState
                // For example, StoppingLowEnergyScan(Working) with Connect(A) gives
                // StoppingLowEnergyScan(Connecting(A, Working)).
                if (next is Stopped || next is LowEnergyScanning || next is ClassicScanning || next is Bonding) current else StoppingLowEnergyScan(Connecting(action.address, Working))
            }
            else -> current
        }

    /**
     * While classic scanning, Pause and Bond go through StoppingClassicScan so the scan finishes
     * stopping before the new state. Connect and LE scan starts are ignored, and StopClassicScan
     * returns to Working.
     */
    private fun reduce(current: ClassicScanning, action: Action) =
        when (action) {
            TurnOn -> current
            TurnOff -> Disabled
            PermissionChange -> if (isAllowed()) current else Denied
            // Becomes Stopped only after a later StopClassicScan resolves the stopping state.
            Pause -> StoppingClassicScan(Stopped)
            is Bond -> StoppingClassicScan(Bonding(action.address, action.lock, Working))
            is StartClassicScan -> current
            is StartLowEnergyScan -> current
            Resume -> current
            is StopClassicScan -> Working
            is StopLowEnergyScan -> current
            is Connect -> current
            is BondState -> current
            is Bonded -> current
            is Connected -> current
        }

    /**
     * LE counterpart of the classic scanning state: Pause and Bond wait for StopLowEnergyScan by
     * way of StoppingLowEnergyScan, and StopLowEnergyScan returns to Working.
     */
    private fun reduce(current: LowEnergyScanning, action: Action) =
        when (action) {
            TurnOn -> current
            TurnOff -> Disabled
            PermissionChange -> if (isAllowed()) current else Denied
            // Stopped is reached only when the matching StopLowEnergyScan arrives.
            Pause -> StoppingLowEnergyScan(Stopped)
            is Bond -> StoppingLowEnergyScan(Bonding(action.address, action.lock, Working))
            is StartLowEnergyScan -> current
            is StartClassicScan -> current
            Resume -> current
            is StopLowEnergyScan -> Working
            is StopClassicScan -> current
            is Connect -> current
            is BondState -> current
            is Bonded -> current
            is Connected -> current
        }

    /**
     * Bonding holds the address, its connection lock and the state to enter on Bonded. Scan starts
     * and stops only rewrite that next state: Bonding(A, l, Working) with StartLowEnergyScan gives
     * Bonding(A, l, LowEnergyScanning), and Bonded(A) then yields LowEnergyScanning.
     */
    private fun reduce(current: Bonding, action: Action) =
        when (action) {
            TurnOn -> current
            TurnOff -> Disabled
            PermissionChange -> if (isAllowed()) current else Denied
            // Pause abandons the bond and goes to Stopped directly.
            Pause -> Stopped
            Resume -> current
            is Bond -> current
            is Bonded -> if (action.address == current.address) current.nextState else current
            is BondState -> {
                // The only side effect inside a reducer: a bond state change for the bonding
                // address is passed to its lock, while the state itself stays the same.
                if (action.address == current.address) current.lock.onBondStateChanged(action.state)
                current
            }
            is StartLowEnergyScan -> Bonding(current.address, current.lock, LowEnergyScanning)
            is StartClassicScan -> Bonding(current.address, current.lock, ClassicScanning)
            is StopLowEnergyScan -> if (current.nextState is LowEnergyScanning) Bonding(current.address, current.lock, Working) else current
            is StopClassicScan -> if (current.nextState is ClassicScanning) Bonding(current.address, current.lock, Working) else current
            is Connect -> current
            is Connected -> current
        }

    /**
     * The active idle state. Bond keeps Working as the next state of Bonding, Connect targets
     * Working after Connected, and both Resume and PermissionChange recheck permissions and move
     * to Denied when they are missing.
     */
    private fun reduce(current: Working, action: Action) =
        when (action) {
            is TurnOn -> current
            is TurnOff -> Disabled
            is Bond -> Bonding(action.address, action.lock, current)
            is Bonded -> current
            is BondState -> current
            is StartLowEnergyScan -> LowEnergyScanning
            is StartClassicScan -> ClassicScanning
            is StopLowEnergyScan -> current
            is StopClassicScan -> current
            is Resume -> if (isAllowed()) current else Denied
            is PermissionChange -> if (isAllowed()) current else Denied
            is Pause -> Stopped
            is Connect -> Connecting(action.address, Working)
            is Connected -> current
        }

    /**
     * Only Resume leaves Stopped. Permissions are checked first, then the adapter: for example,
     * allowed with the adapter off gives Disabled, and not allowed gives Denied whatever the
     * adapter state.
     */
    private fun reduce(current: Stopped, action: Action) =
        when (action) {
            TurnOn -> current
            TurnOff -> current
            is Bond -> current
            is Bonded -> current
            is BondState -> current
            is StartLowEnergyScan -> current
            is StartClassicScan -> current
            is StopLowEnergyScan -> current
            is StopClassicScan -> current
            is Resume -> if (!isAllowed()) Denied else if (platform.bluetooth.isEnabled) Working else Disabled
            is PermissionChange -> current
            is Pause -> current
            is Connect -> current
            is Connected -> current
        }

    /**
     * A permission change or Pause leaves Denied; Resume is ignored here.
     */
    private fun reduce(current: Denied, action: Action) =
        when (action) {
            // Leaving Denied on PermissionChange repeats the Resume rule of Stopped: Working if
            // the adapter is enabled, otherwise Disabled.
            TurnOn -> current
            is TurnOff -> current
            is Bond -> current
            is Bonded -> current
            is BondState -> current
            is StartLowEnergyScan -> current
            is StartClassicScan -> current
            is StopLowEnergyScan -> current
            is StopClassicScan -> current
            is Resume -> current
            is Pause -> Stopped
            is PermissionChange -> if (isAllowed()) if (platform.bluetooth.isEnabled) Working else Disabled else current
            is Connect -> current
            is Connected -> current
        }

    /**
     * TurnOn checks only permissions and does not read isEnabled again, so an allowed TurnOn
     * always gives Working.
     */
    private fun reduce(current: Disabled, action: Action) =
        when (action) {
            is TurnOn -> if (isAllowed()) Working else Denied
            is TurnOff -> current
            is Bond -> current
            is Bonded -> current
            is BondState -> current
            is StartLowEnergyScan -> current
            is StartClassicScan -> current
            is StopLowEnergyScan -> current
            is StopClassicScan -> current
            is Resume -> current
            is Pause -> Stopped
            is PermissionChange -> current

            is Connect -> current
            is Connected -> current
        }

    /**
     * The version check guards the newer permission constants, so the lint warning is suppressed
     * here.
     */
    @SuppressLint("NewApi")
    private fun isAllowed(): Boolean {
        // From Android 12 both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; missing
        // either one gives false.
        if (platform.info.isVersionAtLeast(AndroidVersion.Android12)) {
            return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        }

        // Earlier versions have no runtime Bluetooth permissions to check, so access counts as
        // allowed.
        return true
    }

    private fun cancelPermissionCheck() {
        eventsLoop.cancel(BLUETOOTH_PERMISSION_CHECK_TAG)
    }

    /**
     * Each call schedules a single check 250 ms ahead under the shared tag, and doCheckPermission
     * schedules the next one.
     */
    private fun schedulePermissionCheck() {
        eventsLoop.schedule(BLUETOOTH_PERMISSION_CHECK_TAG, 250, TimeUnit.MILLISECONDS) {  doCheckPermission() }
    }

    // Polls the runtime bluetooth permissions and reschedules itself
    private fun doCheckPermission() {
        // An action is sent only when the result differs from the cached one. For example, cached
        // true and a revoked permission make isAllowed false, so the cache becomes false and
        // PermissionChange moves Working to Denied.
        if (cachedAllowed != isAllowed()) {
            cachedAllowed = isAllowed()
            action(PermissionChange)
        }

        // Rescheduled whether or not anything changed, so polling continues until stop cancels it.
        schedulePermissionCheck()
    }

    /**
     * The reducer runs inside state.update, so the transition is computed from the state that
     * update supplies, and the log line records that state, the result and the action.
     */
    override fun action(action: Action) {
        state.update {
            val target = reduce(it, action)
            Log.bluetooth.d("State: $it -> $target. Action: $action")
            target
        }
    }

    /**
     * Only classic peripherals bond through this method; any other peripheral gets
     * BondResult.Failed without an attempt.
     */
    override fun bondWith(peripheral: Peripheral, timeout: Long, timeUnit: TimeUnit) =
        if (peripheral is ClassicPeripheral) peripheral.bond(timeout, timeUnit) else BondResult.Failed

    // From bluetooth broadcasts
    override fun onLinkStateChanged(address: String, state: Int) =
        (lock.withLock { peripherals[address] } as? ClassicPeripheral)?.onLinkStateChanged(state) ?: Unit

    /**
     * The peripheral is looked up under the lock, but the callback runs after the lock is
     * released; unknown addresses and non-classic peripherals are ignored.
     */
    override fun onServicesDiscovered(address: String) =
        (lock.withLock { peripherals[address] } as? ClassicPeripheral)?.onServicesDiscovered() ?: Unit

    /**
     * Classic discovery has finished, so the classic scanner is told its scan stopped.
     */
    override fun onScanFinished() {
        classicScanner.onScanStopped()
    }

    override fun onDeviceFound(device: BluetoothDevice, name: String?, rssi: Short?) {
        // A missing RSSI is reported as 0, and the device name is not passed on.
        classicScanner.onDeviceFound(device, rssi ?: 0)
    }

    override fun onBluetoothTurningOff() {
        // The adapter turning off becomes TurnOff, which most active states reduce to Disabled.
        action(TurnOff)
    }

    override fun onBluetoothTurningOn() {
        // Reduced to Working or Denied only from Disabled; other states ignore TurnOn.
        action(TurnOn)
    }

    override fun onBondStateChanged(address: String, state: Int) {
        // Becomes a BondState action, which takes effect only in Bonding for the same address.
        action(BondState(address, state))
    }

    /**
     * Registers the broadcast receiver on leaving Stopped and unregisters it on entering Stopped;
     * moves between two non-Stopped states, such as Working to Denied, leave it as it is.
     */
    internal fun mutate(old: State, newState: State) {
        if (old is Stopped && newState !is Stopped) {
            receiver.register(context, this)
        }
        if (old !is Stopped && newState is Stopped) {
            receiver.unregister(context)
        }
    }

    @SuppressLint("NewApi")
    override fun scan(settings: ScannerSettings): BluetoothScanner {
        // From Android 10 fine location is required; coarse alone is not enough.
        if (platform.info.isVersionAtLeast(AndroidVersion.Android10)) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw SecurityException("Need android.permission.ACCESS_FINE_LOCATION permission for this action")
            }
        }
        else if (platform.info.isVersionAtLeast(AndroidVersion.Marshmallow)) {
            // On Marshmallow up to Android 9, either coarse or fine location is enough; below
            // Marshmallow nothing is checked.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw SecurityException("Need android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION permission for this action")
            }
        }

        // On Android 12 and later, both Bluetooth runtime permissions are needed in addition to
        // fine location.
        if (platform.info.isVersionAtLeast(AndroidVersion.Android12) && !isAllowed()) {
            throw SecurityException("Need android.permission.BLUETOOTH_SCAN and android.permission.BLUETOOTH_CONNECT permission for this action")
        }

        // The requested scanner type picks which helper builds the scanner.
        return when (settings.type) {
            ScannerType.Classic -> classicScanner.newScanner(settings)
            ScannerType.LowEnergy -> bleScanner.newScanner(settings)
        }

    }

    /**
     * Resume leaves Stopped first, which also registers the receiver; the poll starts only on
     * Android 12 and later, where isAllowed can change. The cache holds the result from
     * construction, so a change made before start is reported on the first poll.
     */
    override fun start() {
        action(Resume)
        if (platform.info.isVersionAtLeast(AndroidVersion.Android12)) {
            schedulePermissionCheck()
        }
    }

    /**
     * The poll is cancelled before Pause, so no further checks are scheduled once the state is
     * Stopped.
     */
    override fun stop() {
        cancelPermissionCheck()
        action(Pause)
    }
}
