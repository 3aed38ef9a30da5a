/*
 * Restarts configuration of card readers that failed, with one retry state machine per reader tag.
 * ReaderConfiguratorStarter keeps one ReaderStateObserver per tag and starts or stops it on
 * register and forget. Each observer turns reader states and network reconnections into Actions,
 * and reduce folds them into a State that counts attempts. mutate reacts to state changes by
 * starting or cancelling a 30-second retry timer, and by sending SetNotConfigured to the reader
 * when a retry begins. After ten attempts the observer stays in WaitingReboot until the reader
 * reports Disconnected or Configured.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.TorlatroScope
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.concurrent.TimeUnit

internal class ReaderConfiguratorStarter(private val networkModule: NetworkModule, private val eventsLoop: EventsLoop) : ReaderStateManager {
    /**
     * Guarded by synchronized(this); observer register and unregister calls run outside the lock.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * An unknown tag is ignored; the removed observer stops its timer and subscriptions.
     */
    override fun forget(tag: String) {
        val observer: ReaderStateObserver?
        synchronized(this) { observer = observers.remove(tag) }
        observer?.unregister()
    }

    /**
     * A duplicate tag throws AssertionError and leaves the existing observer in place.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer: ReaderStateObserver
        synchronized(this) {
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")
            observer = ReaderStateObserver(readerTag = tag, reader = reader, networkModule = networkModule, eventsLoop = eventsLoop)
                .apply { observers[tag] = this }
        }
        observer.register()
    }

    class ReaderStateObserver(
        readerTag: String,
        private val reader: Reader,
        private val networkModule: NetworkModule,
        private val eventsLoop: EventsLoop
    ) {
        private var job: Job? = null
        /**
         * Timer tasks are scheduled and cancelled under this name, so each reader's timer can be
         * cancelled without touching other readers' timers.
         */
        private val tag: String = "ReaderConfiguratorStarter$readerTag"
        /**
         * Network updates run on the same events loop that register passes for reader state
         * updates and that runs the timer.
         */
        private val scope = TorlatroScope.scope("ReaderStateObserver", dispatcher = eventsLoop.asDispatcher())
        /**
         * mutate receives the old and new state whenever update changes it.
         */
        private val state = MutableState.create<State>(State.NotAvailableForRetry(0), ::mutate)

        private val readerObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // A failure makes a retry possible; Disconnected or Configured clears the attempt
                // count; any other reader state keeps the count but blocks retries.
                when (state) {
                    is ReaderConfigurator.State.Failed -> action(Action.AvailableForRetry(state.error))
                    is ReaderState.Disconnected,
                    is ReaderState.Configured -> action(Action.ResetState)
                    else -> action(Action.NotAvailableForRetry)
                }
            }
        }

        sealed class Action {
            object ResetState : Action()
            object NotAvailableForRetry : Action()
            class AvailableForRetry(val error: ReaderConfigurator.Error) : Action()
            class Start(val errors: List<ReaderConfigurator.Error>) : Action()
        }

        sealed class State {
            class NotAvailableForRetry(val attempts: Int) : State()
            class AvailableForRetry(val attempts: Int, val error: ReaderConfigurator.Error) : State()
            class Retrying(val attempts: Int) : State()
            object WaitingReboot : State()
        }

        private fun action(action: Action): Boolean = state.update { reduce(it, action) }

        /**
         * Runs the action, then reschedules itself under the same tag, so it repeats until that
         * tag is cancelled.
         */
        private fun processAction(tag: String, action: Action, interval: Long, timeUnit: TimeUnit) {
            action(action)

            if (interval > 0)
                eventsLoop.schedule(tag, interval, timeUnit) { processAction(tag, action, interval, timeUnit) }
        }

        private fun schedule(tag: String, action: Action, delay: Long, interval: Long, timeUnit: TimeUnit) {
            eventsLoop.schedule(tag, delay, timeUnit) { processAction(tag, action, interval, timeUnit) }
        }

        /**
         * Sends each Action to its typed overload; the when covers every subclass of the sealed
         * Action.
         */
        internal fun reduce(current: State, action: Action): State {
            return when (action) {
                is Action.Start -> reduce(current, action)
                is Action.AvailableForRetry -> reduce(current, action)
                is Action.ResetState -> reduce(current, action)
                is Action.NotAvailableForRetry -> reduce(current, action)
            }
        }

        /**
         * The only reduction that zeroes attempts and the only way out of WaitingReboot.
         */
        private fun reduce(current: State, action: Action.ResetState): State {
            return State.NotAvailableForRetry(0)
        }

        private fun reduce(current: State, action: Action.Start): State {
            if (current is State.AvailableForRetry) {
                // After 10 attempts no further retries are made until the reader reboots
                if (current.attempts >= 10) {
                    return State.WaitingReboot
                }

                // Only a Start whose list holds the stored error retries; the timer's Start lists
                // every Error value, so it always matches. Example: AvailableForRetry(3, e)
                // becomes Retrying(4), and at attempts 10 a Start gives WaitingReboot.
                if (current.attempts < 10 && action.errors.any { it == current.error }) {
                    return State.Retrying(current.attempts + 1)
                }
            }

            return current
        }

        /**
         * A second failure keeps the first error and count, and mutate does not start a second
         * timer because the state stays AvailableForRetry; WaitingReboot ignores failures.
         */
        private fun reduce(current: State, action: Action.AvailableForRetry): State {
            return when (current) {
                is State.NotAvailableForRetry -> State.AvailableForRetry(current.attempts, action.error)
                is State.AvailableForRetry -> current
                is State.Retrying -> State.AvailableForRetry(current.attempts, action.error)
                else -> current
            }
        }

        /**
         * Carries the attempt count forward so it survives intermediate reader states.
         */
        private fun reduce(current: State, action: Action.NotAvailableForRetry): State {
            return when (current) {
                is State.NotAvailableForRetry -> current
                is State.AvailableForRetry -> State.NotAvailableForRetry(current.attempts)
                is State.Retrying -> State.NotAvailableForRetry(current.attempts)
                else -> current
            }
        }

        internal fun mutate(oldState: State, newState: State) {
            // While a retry is possible, try again every 30 seconds
            if (oldState !is State.AvailableForRetry && newState is State.AvailableForRetry) {
                schedule(
                    tag = tag,
                    action = Action.Start(enumValues<ReaderConfigurator.Error>().toList()),
                    delay = 30, interval = 30, timeUnit = TimeUnit.SECONDS
                )
            }

            // Leaving AvailableForRetry, including moving to Retrying, stops the repeating Start;
            // a new failure starts a fresh 30-second delay.
            if (oldState is State.AvailableForRetry && newState !is State.AvailableForRetry) {
                eventsLoop.cancel(tag)
            }

            // Each new retry sends SetNotConfigured to the reader.
            if (oldState !is State.Retrying && newState is State.Retrying) {
                reader.command(ReaderConfigurator.Command.SetNotConfigured)
            }
        }

        fun register() {
            reader.state.addObserver(readerObserver, eventsLoop)
            // Cancels an earlier network collection so a repeated register does not collect twice.
            job?.cancel()
            job = networkModule.connected.onEach { state ->
                if (state !is Connection.Disconnected) {
                    action(Action.Start(networkErrors))
                }
            }.launchIn(scope)
        }

        fun unregister() {
            reader.state.removeObserver(readerObserver)
            job?.cancel()
            job = null
            // Also drops any pending retry timer for this reader.
            eventsLoop.cancel(tag)
        }

    }
}
