/*
 * Holds the feature's managers and runs a small state machine that decides when Bluetooth, the
 * readers manager, the update notification observer and location tracking run. start and stop post
 * Start and Stop to the events loop, and update notification states feed KeepActive and Release
 * into the same reducer. The reducer only computes the next state. The MutableState change
 * callback, mutate, starts or stops everything when the state crosses between Inactive and the two
 * working states. KeepActive keeps everything running while the notification state is active, even
 * after stop is called.
 */
package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.peripherals.barcode.BarcodeScannerManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.UserConfigRepository
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.offline.OfflineReaderValidator
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationManager
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.meta.AppInfo

internal class CardReaderFeatureImpl(
    override val translations: Translations,
    override val bluetooth: Bluetooth,
    override val transactionsManager: TransactionsManager,
    override val barcodeScannerManager: BarcodeScannerManager,
    override val pairingManager: PairingManager,
    override val refundsManager: RefundsManager,
    override val analyticsReporter: InternalAnalyticsReporter,
    override val userConfigRepository: UserConfigRepository,
    override val userModule: UserModule,
    private val readersManager: ReadersManager,
    private val notificationManager: UpdateNotificationManager,
    private val locationInfoController: LocationInfoController,
    private val eventsLoop: EventsLoop,
    private val appInfo: AppInfo,
    override val offlineReaderValidator: OfflineReaderValidator,
) : CardReaderFeature, StateObserver<UpdateNotificationManager.State>, InternalDependencyHolder {
    /**
     * Taken from the readers manager, so both refer to the same accessibility manager.
     */
    override val paymentsAccessibilityManager: PaymentsAccessibilityManager = readersManager.paymentAccessibilityManager

    /**
     * Inputs to the reducer. Start and Stop come from the public lifecycle calls; KeepActive and
     * Release come from update notification states.
     */
    internal sealed class Action {
        object Start : Action()
        object Stop : Action()
        object KeepActive : Action()
        object Release : Action()
    }

    /**
     * KeepActive and Active both count as working. stopNext records a stop that arrived while the
     * feature was kept active.
     */
    internal sealed class State {
        class KeepActive(val stopNext: Boolean) : State(), WorkingState
        object Active : State(), WorkingState
        object Inactive : State()
    }

    /**
     * Marker checked by mutate. Moving between two states that carry it starts or stops nothing.
     */
    internal interface WorkingState

    /**
     * Starts Inactive, and mutate is passed in as the change callback that receives the previous
     * and the new state.
     */
    private val state = MutableState.create<State>(State.Inactive, this::mutate)

    override val versionName: String = appInfo.sdkVersion

    override val versionCode: Int = appInfo.sdkVersionCode

    override val readersManagerState: com.torlatro.sdk.commons.state.State<ReadersManager.State> = readersManager.state

    private fun action(action: Action) {
        // Every transition goes through the reducer; start and stop call this from the events
        // loop.
        state.update { reduce(it, action) }
    }

    /**
     * Dispatches to the overload for the current state type. For example, Active receiving
     * KeepActive becomes KeepActive(false); a Stop then gives KeepActive(true), and Release gives
     * Inactive, which is when mutate stops everything. A Start that comes before the Release
     * clears stopNext instead, and Release then returns Active.
     */
    internal fun reduce(current: State, action: Action): State =
        when (current) {
            is State.Active -> reduce(current, action)
            is State.Inactive -> reduce(current, action)
            is State.KeepActive -> reduce(current, action)
        }

    /**
     * From Active, only Stop leaves the working states. KeepActive moves to KeepActive(false) with
     * no stop pending.
     */
    private fun reduce(current: State.Active, action: Action): State =
        when (action) {
            is Action.Start -> current
            is Action.Stop -> State.Inactive
            is Action.KeepActive -> State.KeepActive(false)
            is Action.Release -> current
        }

    /**
     * Inactive reacts only to Start and ignores KeepActive and Release, so notifications alone
     * cannot start the feature.
     */
    private fun reduce(current: State.Inactive, action: Action): State =
        when (action) {
            is Action.Start -> State.Active
            is Action.Stop -> current
            is Action.KeepActive -> current
            is Action.Release -> current
        }

    // While kept active, a stop request is remembered and applied once released
    private fun reduce(current: State.KeepActive, action: Action): State =
        when (action) {
            is Action.Start -> if (current.stopNext) State.KeepActive(false) else current
            is Action.Stop -> if (current.stopNext) current else State.KeepActive(true)
            is Action.KeepActive -> current
            is Action.Release -> if (current.stopNext) State.Inactive else State.Active
        }

    /**
     * Has side effects only on edges. Entering a working state from Inactive starts Bluetooth, the
     * readers manager, the notification observer and location, in that order. Leaving stops them
     * in the same order. Moving from Active to KeepActive and back does neither.
     */
    private fun mutate(
        old: State,
        state: State,
    ) {
        val shouldStart = old !is WorkingState && state is WorkingState
        if (shouldStart) {
            bluetooth.start()
            readersManager.action(ReadersManager.Action.Start)
            // Notifications are observed only while working, so KeepActive and Release reach the
            // reducer only after a Start.
            notificationManager.state.addObserver(this, eventsLoop)
            locationInfoController.start()
        }

        val shouldStop = old is WorkingState && state !is WorkingState
        if (shouldStop) {
            bluetooth.stop()
            readersManager.action(ReadersManager.Action.Stop)
            notificationManager.state.removeObserver(this)
            locationInfoController.stop()
        }
    }

    fun start() {
        // Posting keeps every transition on the events loop, instead of on the caller's thread.
        eventsLoop.post { action(Action.Start) }
    }

    fun stop() {
        eventsLoop.post { action(Action.Stop) }
    }

    /**
     * An active notification state keeps the feature alive and an inactive one releases it; any
     * other state changes nothing.
     */
    override fun onNext(update: UpdateNotificationManager.State) {
        when (update) {
            is UpdateNotificationManager.State.Inactive -> action(Action.Release)
            is UpdateNotificationManager.State.Active -> action(Action.KeepActive)
            else -> Unit
        }
    }

    companion object {
        /**
         * Same value as Configuration.ID in CardReaderFeature.
         */
        const val ID = "CardReaderPayments"
    }
}
