/*
 * Scans Bluetooth for card readers of one configured model and reports the progress as a state
 * machine. Actions are reduced against the current state by one `reduce` overload per state. The
 * state holder's callback, `mutate`, runs the side effects of each transition. Entering
 * InitializingScanner starts either a Low Energy flow or a classic scanning thread, and leaving
 * Scanning closes the scanner and cancels its job. Scan events are filtered by model and turned
 * into DeviceFound or DeviceLost actions, which keep a device list keyed by address. A
 * ScannerThreadStopped action, sent whenever scanning ends, lets StoppingScanner move on to its
 * pending next state.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.plus

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEventType
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerType
import com.torlatro.sdk.feature.cardreader.bluetooth.toLegacyScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.le.BluetoothLe
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResultType
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.Service
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.AdvertData

import java.io.IOException
import java.util.concurrent.TimeoutException

import kotlin.coroutines.CoroutineContext

internal class ReaderScannerImpl(
    ioDispatcher: CoroutineDispatcher,
    private val bluetooth: Bluetooth,
    private val bluetoothLe: BluetoothLe,
    private val configuration: ReaderScannerConfiguration,
    private val threadFactory: MonitoredThreads = MonitoredThreads,
    private val eventsLoop: EventsLoop = EventsLoop.readers,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
    initialState: ReaderScanner.State = ReaderScanner.State.Initial,
) : ReaderScanner, CoroutineScope {

    /**
     * The Low Energy scan is launched in this scope plus a per-scan job, so cancelling that job
     * ends only that scan and leaves the scope usable.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + SupervisorJob()
    /**
     * Combines the model with the identity hash so that log lines and the scanner thread name tell
     * instances apart.
     */
    private val tag = "${configuration.readerModel}-${hashCode()}"
    private val logger = Log.readerScanner.get(tag)

    /**
     * Turns availability changes into internal actions through `action`, so they run on the events
     * loop. Other checker states are ignored. `mutate` registers this observer only while the
     * state is BluetoothDisabled, InitializingScanner or Scanning.
     */
    private val readerConnectionAvailabilityObserver = object : StateObserver<ReaderConnectionAvailabilityChecker.State> {

        override fun onNext(value: ReaderConnectionAvailabilityChecker.State) {
            when (value) {
                is ReaderConnectionAvailabilityChecker.State.Available -> {
                    action(ReaderScanner.Action.Internal.ReaderConnectionAvailable)
                }
                is ReaderConnectionAvailabilityChecker.State.BluetoothDisabled -> {
                    action(ReaderScanner.Action.Internal.BluetoothDisabled)
                }
                else -> {}
            }
        }
    }

    /**
     * The callback hands each old and new state to `mutate`, where all the transition side effects
     * happen.
     */
    override val state = MutableState.create(initialState) { oldState, newState ->
        oldState.mutate(newState)
    }

    /**
     * Nothing is running yet, so Stop fails with Cancelled directly instead of going through
     * StoppingScanner.
     */
    private fun reduce(
        current: ReaderScanner.State.Initial,
        action: ReaderScanner.Action,
    ): ReaderScanner.State = when (action) {
        is ReaderScanner.Action.Start -> ReaderScanner.State.InitializingScanner
        is ReaderScanner.Action.Stop -> ReaderScanner.State.Failed(ReaderScanner.Error.Cancelled)
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits until connection becomes available again, then re-enters InitializingScanner, which
     * starts a fresh scan in `mutate`.
     */
    private fun reduce(
        current: ReaderScanner.State.BluetoothDisabled,
        action: ReaderScanner.Action,
    ): ReaderScanner.State = when (action) {
        is ReaderScanner.Action.Stop -> ReaderScanner.State.Failed(ReaderScanner.Error.Cancelled)
        is ReaderScanner.Action.Internal.ReaderConnectionAvailable -> ReaderScanner.State.InitializingScanner
        is ReaderScanner.Action.Internal.BluetoothDisabled -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Stop and BluetoothDisabled go through StoppingScanner because a scan may already be launched
     * and must report ScannerThreadStopped first. ScannerThreadStopped arriving here means
     * scanning ended before it started, so it counts as a failure.
     */
    private fun reduce(
        current: ReaderScanner.State.InitializingScanner,
        action: ReaderScanner.Action,
    ): ReaderScanner.State = when (action) {
        is ReaderScanner.Action.Stop -> ReaderScanner.State.StoppingScanner(ReaderScanner.State.Failed(ReaderScanner.Error.Cancelled))
        is ReaderScanner.Action.Internal.ScannerStarted -> ReaderScanner.State.Scanning(emptyList(), action.scanner, action.scanningJob)
        is ReaderScanner.Action.Internal.ScannerThreadStopped -> ReaderScanner.State.Failed(ReaderScanner.Error.Failed)
        is ReaderScanner.Action.Internal.ReaderConnectionAvailable -> current
        is ReaderScanner.Action.Internal.BluetoothDisabled -> ReaderScanner.State.StoppingScanner(ReaderScanner.State.BluetoothDisabled)
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Select matches the action's tag against device addresses, and an unknown tag leaves the
     * state unchanged. A lost device is built with isPowerOn false because removal compares only
     * the address.
     */
    private fun reduce(
        current: ReaderScanner.State.Scanning,
        action: ReaderScanner.Action,
    ): ReaderScanner.State = when (action) {
        is ReaderScanner.Action.Stop -> ReaderScanner.State.StoppingScanner(ReaderScanner.State.Failed(ReaderScanner.Error.Cancelled))
        is ReaderScanner.Action.Select -> current.devices.firstOrNull { it.address == action.tag }
            ?.let { ReaderScanner.State.StoppingScanner(ReaderScanner.State.Done(it)) }
            ?: current
        is ReaderScanner.Action.Internal.DeviceFound -> onDeviceFound(current, action.scanResult.toDevice(action.isPowerOn))
        is ReaderScanner.Action.Internal.DeviceLost -> onDeviceLost(current, action.scanResult.toDevice(false))
        is ReaderScanner.Action.Internal.ScannerThreadStopped -> ReaderScanner.State.Failed(ReaderScanner.Error.Failed)
        is ReaderScanner.Action.Internal.ReaderConnectionAvailable -> current
        is ReaderScanner.Action.Internal.BluetoothDisabled -> ReaderScanner.State.StoppingScanner(ReaderScanner.State.BluetoothDisabled)
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Absorbs late scan and availability events until ScannerThreadStopped delivers the pending
     * nextState.
     */
    private fun reduce(
        current: ReaderScanner.State.StoppingScanner,
        action: ReaderScanner.Action,
    ): ReaderScanner.State = when (action) {
        is ReaderScanner.Action.Stop -> {
            // A Stop keeps an already pending failure. Otherwise it replaces a pending Done or
            // BluetoothDisabled with Cancelled.
            if (current.nextState is ReaderScanner.State.Failed) {
                current
            } else {
                ReaderScanner.State.StoppingScanner(ReaderScanner.State.Failed(ReaderScanner.Error.Cancelled))
            }
        }
        is ReaderScanner.Action.Internal.ScannerThreadStopped -> current.nextState
        is ReaderScanner.Action.Internal.ScannerStarted -> current
        is ReaderScanner.Action.Internal.DeviceFound -> current
        is ReaderScanner.Action.Internal.DeviceLost -> current
        is ReaderScanner.Action.Internal.ReaderConnectionAvailable -> current
        is ReaderScanner.Action.Internal.BluetoothDisabled -> current
        is ReaderScanner.Action.Select -> current
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Terminal state: every action is ignored.
     */
    private fun reduce(
        current: ReaderScanner.State.Done,
        action: ReaderScanner.Action,
    ): ReaderScanner.State = current

    private fun reduce(
        current: ReaderScanner.State.Failed,
        action: ReaderScanner.Action,
    ): ReaderScanner.State = current

    /**
     * Dispatches to the per-state overload. The when is exhaustive over the state types, so a new
     * state needs its own branch here.
     */
    private fun reduce(
        current: ReaderScanner.State,
        action: ReaderScanner.Action,
    ): ReaderScanner.State = when (current) {
        is ReaderScanner.State.Initial -> reduce(current, action)
        is ReaderScanner.State.BluetoothDisabled -> reduce(current, action)
        is ReaderScanner.State.InitializingScanner -> reduce(current, action)
        is ReaderScanner.State.Scanning -> reduce(current, action)
        is ReaderScanner.State.StoppingScanner -> reduce(current, action)
        is ReaderScanner.State.Done -> reduce(current, action)
        is ReaderScanner.State.Failed -> reduce(current, action)
    }

    /**
     * An entry is replaced only when its power flag changes, so an RSSI change alone is ignored.
     * Example: with [A on], finding A on returns current, finding A off gives [A off], and finding
     * B gives [A on, B].
     */
    private fun onDeviceFound(current: ReaderScanner.State.Scanning, device: Device): ReaderScanner.State.Scanning {
        val devices = current.devices.toMutableList()
        devices.indexOfFirst { it.address == device.address }
            .let {
                if (it != -1) {
                    if (devices[it].isPowerOn == device.isPowerOn) {
                        return current
                    }
                    devices[it] = device
                } else {
                    devices.add(device)
                }
            }

        return ReaderScanner.State.Scanning(devices, current.scanner, current.scanningJob)
    }

    /**
     * Returns the same instance when no entry had that address, so unknown losses produce no new
     * state.
     */
    private fun onDeviceLost(current: ReaderScanner.State.Scanning, device: Device): ReaderScanner.State.Scanning {
        val devices = current.devices.filter { it.address != device.address }
        return if (current.devices.size == devices.size) {
            current
        } else {
            ReaderScanner.State.Scanning(devices, current.scanner, current.scanningJob)
        }
    }

    /**
     * A null name gives an empty name and serial. The serial is the name without the "Vendor "
     * prefix, so "Vendor 1234" becomes "1234". The color falls back to Unknown when AdvertData
     * cannot wrap the manufacturer data.
     */
    private fun ScanResult.toDevice(isPowerOn: Boolean) = Device(
        name = name ?: "",
        color = AdvertData.wrap(manufacturerData)?.color ?: ReaderColor.Unknown,
        serial = name?.removePrefix("Vendor ") ?: "",
        address = address.orEmpty(),
        rssi = rssi,
        isPowerOn = isPowerOn,
    )

    /**
     * Runs on the caller's thread, whether that is the events loop, the classic scanner thread or
     * the flow collector. Its Boolean result comes from `state.update` and decides whether
     * scanning goes on after ScannerStarted. An action that is invalid in the current state throws
     * from `reduce` inside the update.
     */
    private fun actionInternal(action: ReaderScanner.Action) = state.update {
        val newState = reduce(it, action)
        logger.d("State: $it -> $newState. Action: $action")
        newState
    }

    /**
     * Runs on the thread started by `mutate`. `use` closes the scanner on any exit. The sequence
     * ends when `next` returns null.
     */
    private fun doScan() {
        logger.d("Starting scanner thread")

        try {
            bluetooth.scan(configuration.scannerSettings).use { scanner ->
                if (actionInternal(ReaderScanner.Action.Internal.ScannerStarted(scanner, null))) {

                    generateSequence { scanner.next() }
                        .filter { configuration.isDesiredModel(it.item) }
                        .map {
                            // Any event type other than DeviceFound is treated as a device loss.
                            when (it.type) {
                                ScanEventType.DeviceFound -> ReaderScanner.Action.Internal.DeviceFound(
                                    scanResult = it.item,
                                    isPowerOn = configuration.isPowerOn(it.item),
                                )
                                else -> ReaderScanner.Action.Internal.DeviceLost(it.item)
                            }
                        }
                        .forEach { actionInternal(it) }
                }
            }
        } catch (e: SecurityException) {
            // Only these three exception types are caught here, and in each case the finally block
            // still reports the stop.
            logger.e("Scanning error", e)
        } catch (e: IOException) {
            logger.e("Scanning error", e)
        } catch (e: TimeoutException) {
            logger.e("Scanning error", e)
        } finally {
            // Reported on every exit, so StoppingScanner can finish and InitializingScanner or
            // Scanning can turn into Failed.
            actionInternal(ReaderScanner.Action.Internal.ScannerThreadStopped)
            logger.d("Scanner thread stopped")
        }
    }

    /**
     * Tells which states react to availability changes, and so which states keep the observer
     * registered.
     */
    private fun ReaderScanner.State.getListenToReaderConnectionAvailability(): Boolean {
        return when (this) {
            is ReaderScanner.State.Initial -> false
            is ReaderScanner.State.BluetoothDisabled -> true
            is ReaderScanner.State.InitializingScanner -> true
            is ReaderScanner.State.Scanning -> true
            is ReaderScanner.State.StoppingScanner -> false
            is ReaderScanner.State.Done -> false
            is ReaderScanner.State.Failed -> false
        }
    }

    /**
     * Entry point for callers: reduction happens on the events loop, not on the calling thread.
     */
    override fun action(action: ReaderScanner.Action) {
        eventsLoop.post { actionInternal(action) }
    }

    /**
     * Called with the old state as receiver. Scan resources are started and released here, not in
     * `reduce`.
     */
    internal fun ReaderScanner.State.mutate(newState: ReaderScanner.State) {
        // Fires only on entry into InitializingScanner, so a repeated ReaderConnectionAvailable
        // while initializing cannot start a second scan.
        if (this !is ReaderScanner.State.InitializingScanner && newState is ReaderScanner.State.InitializingScanner) {
            // The Low Energy path reports ScannerStarted with a job and no scanner, and the
            // classic path reports a scanner and no job.
            if (configuration.scannerSettings.type == ScannerType.LowEnergy) {
                val scanningJob = SupervisorJob()
                // At most one service, built from the configured UUID, is passed to the scan. With
                // no UUID configured, the set is empty.
                val services = configuration.scannerSettings.service?.let { uuid -> listOf(Service(uuid.toString())) }
                    ?: emptyList()

                bluetoothLe.scan(services.toSet())
                    .onStart {
                        // If the update after ScannerStarted returns false, the job is cancelled,
                        // and its completion then reports ScannerThreadStopped.
                        if (!actionInternal(ReaderScanner.Action.Internal.ScannerStarted(null, scanningJob))) {
                            scanningJob.cancel()
                        }
                    }
                    .onEach { data ->
                        val scanResult = data.toLegacyScanResult()
                        // The when covers both result types, Added and Deleted, and each becomes
                        // the matching internal action.
                        val action = when (data.type) {
                            ScanResultType.Added -> ReaderScanner.Action.Internal.DeviceFound(
                                scanResult = scanResult,
                                isPowerOn = configuration.isPowerOn(scanResult),
                            )
                            ScanResultType.Deleted -> ReaderScanner.Action.Internal.DeviceLost(scanResult)
                        }
                        actionInternal(action)
                    }
                    .launchIn(this@ReaderScannerImpl + scanningJob)
                    .invokeOnCompletion { action(ReaderScanner.Action.Internal.ScannerThreadStopped) }
            } else {
                // Blocking classic scan on its own named thread, which runs `doScan`.
                threadFactory.thread("readers-scanner-$tag") { doScan() }.start()
            }
        }

        // Either field may be null depending on the scan kind. Cancelling the job ends the flow,
        // which then posts ScannerThreadStopped.
        if (this is ReaderScanner.State.Scanning && newState !is ReaderScanner.State.Scanning) {
            scanner?.close()
            scanningJob?.cancel()
        }

        // Inside `run`, `state` refers to the checker's state. The observer is added or removed
        // only when the listening flag changes. For example, Initial to InitializingScanner adds
        // it, Scanning to StoppingScanner removes it, and Scanning to Scanning does neither.
        readerConnectionAvailabilityChecker?.run {
            if (!this@mutate.getListenToReaderConnectionAvailability() && newState.getListenToReaderConnectionAvailability()) {
                state.addObserver(readerConnectionAvailabilityObserver, eventsLoop)
            }
            if (this@mutate.getListenToReaderConnectionAvailability() && !newState.getListenToReaderConnectionAvailability()) {
                state.removeObserver(readerConnectionAvailabilityObserver)
            }
        }
    }

    /**
     * Thrown by `reduce` for an action that is not allowed in the current state. It extends
     * AssertionError, so the catch blocks in `doScan` do not catch it.
     */
    class IllegalTransitionException(state: ReaderScanner.State, action: ReaderScanner.Action) :
        AssertionError("Invalid action $action in state $state")
}
