/*
 * Manages the paired card readers for the current user profile as one state machine, driven by
 * actions. Every input becomes an action queued on the events loop: start and stop, profile
 * changes, reader connection updates, and saving or forgetting a reader. reduce turns the current
 * state and the action into the next state, with no side effects. mutate, handed to
 * MutableState.create, then compares the old and new states to apply the side effects. It queries
 * and updates storage, registers or forgets readers with each ReaderStateManager, and attaches or
 * detaches the shared connection observer. It can also queue follow-up actions such as
 * RestoreReaders, and it ends by passing the new state to availableReadersHolder.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.offline.OfflineReaderValidator
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.V3ReaderBetaFlagManager
import com.torlatro.sdk.feature.cardreader.readers.storage.ReadersStorage

/**
 * readersFactory builds a Reader for readers restored from storage. readerObserversFactory wraps a
 * tag, info and Reader into the observer whose state feeds this manager. stateManagers all receive
 * the same register and forget calls.
 */
internal class ReadersManagerImpl(
    private val stateManagers: List<ReaderStateManager>,
    override val transactionsManager: TransactionsManager,
    private val availableReadersHolder: AvailableReadersHolder,
    override val paymentAccessibilityManager: PaymentsAccessibilityManager,
    private val readersStorage: ReadersStorage,
    private val readersFactory: (String, CardReaderInfo) -> Reader,
    private val readerObserversFactory: (String, CardReaderInfo, Reader) -> CardReaderStateObserver,
    pairingManagerFactory: (ReadersManager) -> PairingManager,
    userConfig: State<UserConfig?>,
    private val eventsLoop: EventsLoop,
    private val v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
    override val offlineReaderValidator: OfflineReaderValidator,
) : ReadersManager {

    /**
     * Starts in Initial. mutate is given here as the transition hook, so it runs with the old and
     * new state whenever update changes the state.
     */
    override val state: MutableState<ReadersManager.State> =
        MutableState.create(ReadersManager.State.Initial, ::mutate)

    /**
     * Runs while the constructor is still executing, so the factory receives this before the two
     * observers below and the init block have been set up.
     */
    override val pairingManager: PairingManager = pairingManagerFactory(this)

    /**
     * One instance is shared by every reader observer. It turns each reader's CardReaderState into
     * a ReaderStateChanged action, so reader updates pass through the same reducer as everything
     * else.
     */
    private val readerConnectionObserver = object : StateObserver<CardReaderState> {
        override fun onNext(newState: CardReaderState) {
            action(ReadersManager.Action.ReaderStateChanged(newState))
        }
    }

    /**
     * Forwards every profile value, null included, as ProfileStateChanged. A null value is how the
     * reducers learn that the profile is gone.
     */
    private val userConfigObserver: StateObserver<UserConfig?> =
        object : StateObserver<UserConfig?> {
            override fun onNext(config: UserConfig?) {
                action(ReadersManager.Action.ProfileStateChanged(config))
            }
        }

    init {
        // Registering this observer is the only thing that ever feeds ProfileStateChanged, so
        // profile-driven transitions depend on it.
        userConfig.addObserver(userConfigObserver, eventsLoop)
    }

    /**
     * Every caller goes through a posted task, so reduce and mutate run inside eventsLoop tasks.
     * This includes mutate itself when it queues RestoreReaders, so follow-up actions are queued
     * rather than applied inside the running update.
     */
    override fun action(action: ReadersManager.Action) {
        eventsLoop.post {
            state.update { reduce(it, action) }
        }
    }

    /**
     * Dispatches the action to the reducer of the current state */
    internal fun reduce(
        current: ReadersManager.State,
        action: ReadersManager.Action,
    ): ReadersManager.State = when (current) {
        is ReadersManager.State.Initial -> reduce(current, action)
        is ReadersManager.State.Paused -> reduce(current, action)
        is ReadersManager.State.NoUserProfile -> reduce(current, action)
        is ReadersManager.State.Loading -> reduce(current, action)
        is ReadersManager.State.Empty -> reduce(current, action)
        is ReadersManager.State.HasReaders -> reduce(current, action)
    }

    /**
     * Start moves to NoUserProfile without looking at any profile; a profile is loaded only once
     * one arrives. A non-null profile received before Start is parked as Paused(user), and a later
     * Start then goes straight to Loading.
     */
    private fun reduce(
        current: ReadersManager.State.Initial,
        action: ReadersManager.Action,
    ): ReadersManager.State = when (action) {

        is ReadersManager.Action.Start ->
            ReadersManager.State.NoUserProfile

        is ReadersManager.Action.ProfileStateChanged -> action.user?.let(ReadersManager.State::Paused)
            ?: current

        else -> current
    }

    /**
     * Reached after Start. The first non-null profile moves to Loading, and mutate then queries
     * storage. A null profile keeps waiting here.
     */
    private fun reduce(
        current: ReadersManager.State.NoUserProfile,
        action: ReadersManager.Action,
    ): ReadersManager.State = when (action) {

        is ReadersManager.Action.Stop ->
            ReadersManager.State.Initial

        is ReadersManager.Action.ProfileStateChanged -> action.user?.let(ReadersManager.State::Loading)
            ?: current

        else -> current
    }

    /**
     * Paused keeps the last user so Start can resume loading with it. A null profile goes back to
     * Initial rather than NoUserProfile, because Start has not been received again.
     */
    private fun reduce(
        current: ReadersManager.State.Paused,
        action: ReadersManager.Action,
    ): ReadersManager.State = when (action) {

        is ReadersManager.Action.Start ->
            ReadersManager.State.Loading(current.user)

        is ReadersManager.Action.ProfileStateChanged -> action.user?.let(ReadersManager.State::Paused)
            ?: ReadersManager.State.Initial

        else -> current
    }

    /**
     * Save, Forget and any other action not listed throw IllegalTransitionException, because there
     * is no reader list to change while loading.
     */
    private fun reduce(
        current: ReadersManager.State.Loading,
        action: ReadersManager.Action,
    ): ReadersManager.State = when (action) {

        is ReadersManager.Action.Stop ->
            ReadersManager.State.Paused(current.user)

        is ReadersManager.Action.ProfileStateChanged ->
            action.user?.let {
                // Restarts loading only when a hash differs. Returning a new Loading with equal
                // hashes would reach the AssertionError in mutate.
                if (!isHashEquals(it, current.user)) ReadersManager.State.Loading(it) else current
            } ?: ReadersManager.State.NoUserProfile

        is ReadersManager.Action.RestoreReaders -> {
            // The action carries the user it was queried for. If the hashes no longer match, a
            // newer Loading has already queued its own query, so this stale result is dropped.
            if (!isHashEquals(action.user, current.user)) {
                current
            } else {
                val readers = action.readers
                    .filter {
                        // DatecsV3 readers are kept only when the beta flag is on for this user.
                        // All other models pass this filter.
                        it.second.model != ReaderModel.DatecsV3
                                || v3ReaderBetaFlagManager.isV3ReaderEnabled(current.user)
                    }
                    .filter { (_, info) ->
                        current.user.transactionConfig.supportedReaders.any {
                            // A reader must also match one of the user's supported reader
                            // identifiers. Readers filtered out here are only left out of the
                            // state; their storage entries stay untouched.
                            info.model.hasIdentifier(it)
                        }
                    }
                    .map { CardReaderState.Disconnected(it.first, it.second) }

                // Covers both an empty storage and a case where every stored reader was filtered
                // out.
                if (readers.isEmpty())
                    ReadersManager.State.Empty(current.user)
                else
                    ReadersManager.State.HasReaders(
                        user = current.user,
                        readers = readers,
                        observers = readers.associate {
                            // Each restored reader gets a fresh Reader. associate keeps the last
                            // observer when a tag repeats, while readers would list that tag
                            // twice.
                            val reader = readersFactory(it.tag, it.info)
                            it.tag to readerObserversFactory(it.tag, it.info, reader)
                        },
                    )
            }
        }

        is ReadersManager.Action.Start ->
            current

        is ReadersManager.Action.ReaderStateChanged ->
            current

        else ->
            throw IllegalTransitionException(current, action)
    }

    private fun reduce(
        current: ReadersManager.State.Empty,
        action: ReadersManager.Action,
    ): ReadersManager.State = when (action) {

        is ReadersManager.Action.Stop ->
            ReadersManager.State.Paused(current.user)

        is ReadersManager.Action.ProfileStateChanged ->
            action.user?.let {
                // A different user UUID triggers a reload. Otherwise the user is replaced, and an
                // empty list has nothing to reload.
                if (it.userInfo.userUUID != current.user.userInfo.userUUID) {
                    // A different user UUID reloads readers for the new account, through mutate
                    // and RestoreReaders.
                    ReadersManager.State.Loading(it)
                } else {
                    ReadersManager.State.Empty(
                        user = it,
                    )
                }
            } ?: ReadersManager.State.NoUserProfile

        is ReadersManager.Action.Start ->
            current

        is ReadersManager.Action.ReaderStateChanged ->
            current

        is ReadersManager.Action.Save -> {
            // Saving into an empty list creates HasReaders with the Reader carried by the action,
            // not one from readersFactory. mutate then stores it and registers it with the
            // managers.
            CardReaderState.Disconnected(action.tag, action.info).let { readerState ->
                ReadersManager.State.HasReaders(
                    current.user,
                    listOf(readerState),
                    observers = mapOf(
                        action.tag to readerObserversFactory(
                            readerState.tag,
                            readerState.info,
                            action.reader,
                        )
                    ),
                )
            }
        }

        else ->
            throw IllegalTransitionException(current, action)
    }

    /**
     * Stop and profile loss tear down the readers through mutate. Save, Forget and
     * ReaderStateChanged change the list, and mutate applies the differences by tag.
     */
    private fun reduce(
        current: ReadersManager.State.HasReaders,
        action: ReadersManager.Action,
    ): ReadersManager.State = when (action) {

        is ReadersManager.Action.Stop ->
            ReadersManager.State.Paused(current.user)

        is ReadersManager.Action.ProfileStateChanged -> action.user?.let {
            // A UUID change reloads from storage. For the same UUID, the next line keeps readers
            // and observers as they are and only swaps the config, without running the model or
            // beta filters again.
            if (it.userInfo.userUUID != current.user.userInfo.userUUID) {
                ReadersManager.State.Loading(it)
            } else {
                ReadersManager.State.HasReaders(it, current.readers, current.observers)
            }
        } ?: ReadersManager.State.NoUserProfile

        is ReadersManager.Action.Start ->
            current

        /**
         * New reader saved action */
        is ReadersManager.Action.Save -> when {
            // A second Save for a tag that is already known is ignored, and the Reader in that
            // action is not used.
            action.tag in current.observers ->
                current

            else -> {
                // The new reader is appended. mutate sees a tag missing from the old list, so it
                // stores the reader, attaches the observer and registers it.
                CardReaderState.Disconnected(action.tag, action.info).let { readerState ->
                    ReadersManager.State.HasReaders(
                        current.user,
                        readers = current.readers + readerState,
                        observers = current.observers + (action.tag to readerObserversFactory(
                            readerState.tag,
                            readerState.info,
                            action.reader,
                        )),
                    )
                }
            }
        }

        is ReadersManager.Action.Forget -> when {
            // Unknown and integrated readers are kept
            current.readers.find { it.tag == action.tag }?.info?.capabilities?.isIntegratedReader != false ->
                current
            else -> {
                // The tag is removed from both collections. mutate then disables it in storage,
                // forgets it in every manager and destroys its observer.
                val observers = current.observers.filterKeys { it != action.tag }
                val readers = current.readers.filter { it.tag != action.tag }
                // Removing the last reader gives Empty rather than HasReaders with an empty list.
                if (observers.isEmpty()) {
                    ReadersManager.State.Empty(
                        user = current.user,
                    )
                } else {
                    ReadersManager.State.HasReaders(
                        user = current.user,
                        readers = readers,
                        observers = observers,
                    )
                }
            }
        }

        is ReadersManager.Action.ReaderStateChanged -> {
            // updateStates moves the updated reader to the end of the list. For example, [A, B, C]
            // with B updated becomes [A, C, B].
            val readers = updateStates(current.readers, action.state)
            val observers =
                if (
                    action.state is CardReaderState.Disconnected &&
                    action.state.disabled &&
                    !action.state.info.capabilities.isIntegratedReader
                ) {
                    // A disabled, disconnected, non-integrated reader is dropped entirely. Because
                    // its tag then disappears, mutate disables it in storage and destroys its
                    // observer.
                    current.observers.filterKeys { it != action.state.tag }
                } else {
                    current.observers
                }

            when {
                // Emptiness is judged by observers, so dropping the last reader this way gives
                // Empty.
                observers.isEmpty() ->
                    ReadersManager.State.Empty(current.user)

                else -> ReadersManager.State.HasReaders(
                    current.user,
                    when {
                        // In this case the filter gives the same list that updateStates returns,
                        // without the updated entry.
                        action.state is CardReaderState.Disconnected &&
                                action.state.disabled &&
                                !action.state.info.capabilities.isIntegratedReader ->
                            current.readers.filter { it.tag != action.state.tag }
                        else -> readers
                    },
                    observers,
                )
            }
        }

        else ->
            throw IllegalTransitionException(current, action)
    }

    /**
     * Only these two hashes are compared. Configs that differ in other fields count as equal here.
     */
    private fun isHashEquals(left: UserConfig, right: UserConfig): Boolean =
        left.userInfoHash == right.userInfoHash &&
                left.transactionConfigHash == right.transactionConfigHash

    /**
     * The result of the when only selects the side effects to run. Every transition then ends in
     * availableReadersHolder.map.
     */
    internal fun mutate(
        old: ReadersManager.State,
        next: ReadersManager.State,
    ) = when (next) {
        is ReadersManager.State.Loading -> {
            when {
                // The reducers never produce Loading from Loading with equal hashes, because that
                // would be a reload with nothing new.
                old is ReadersManager.State.Loading && isHashEquals(next.user, old.user) ->
                    throw AssertionError("Transition should never happen")

                // Stops the readers without disabling them in storage, so the query below still
                // returns them.
                old is ReadersManager.State.HasReaders ->
                    stopReaders(old.readers, old.observers)

                else -> Unit
            }
            // Every entry into Loading queries storage now and queues the result with the user.
            // The hash check in the Loading reducer then throws the result away if the user has
            // changed again.
            action(
                ReadersManager.Action.RestoreReaders(
                    readersStorage.query(),
                    next.user,
                )
            )
        }

        is ReadersManager.State.HasReaders -> when (old) {
            is ReadersManager.State.HasReaders ->
                mutateReaders(
                    oldStates = old.readers,
                    newStates = next.readers,
                    oldObservers = old.observers,
                    newObservers = next.observers,
                )

            is ReadersManager.State.Empty ->
                mutateReaders(
                    oldStates = emptyList(),
                    newStates = next.readers,
                    oldObservers = emptyMap(),
                    newObservers = next.observers,
                )

            is ReadersManager.State.Loading ->

                mutateReaders(
                    oldStates = emptyList(),
                    newStates = next.readers,
                    oldObservers = emptyMap(),
                    newObservers = next.observers,
                )

            else -> Unit
        }

        is ReadersManager.State.Empty -> when (old) {
            is ReadersManager.State.HasReaders ->
                mutateReaders(
                    oldStates = old.readers,
                    newStates = emptyList(),
                    oldObservers = old.observers,
                    newObservers = emptyMap(),
                )

            else -> Unit
        }

        is ReadersManager.State.Initial,
        is ReadersManager.State.NoUserProfile,
        is ReadersManager.State.Paused,
        -> when (old) {
            is ReadersManager.State.HasReaders ->
                stopReaders(old.readers, old.observers)

            else -> Unit
        }
    }.also {
        // Runs after the side effects of every transition, including ones where nothing else
        // happened.
        availableReadersHolder.map(next)
    }

    /**
     * Compares the two lists by tag only. Tags present in both lists get no calls here, so a
     * status change on an existing reader only changes state.
     */
    private fun mutateReaders(
        oldStates: List<CardReaderState>,
        newStates: List<CardReaderState>,
        oldObservers: Map<String, CardReaderStateObserver>,
        newObservers: Map<String, CardReaderStateObserver>,
    ) {
        // Tags that disappeared are disabled in storage, forgotten by every manager, detached and
        // destroyed.
        oldStates
            .asSequence()
            .filter { oldReaders ->
                newStates.none { it.tag == oldReaders.tag }
            }
            .forEach { state ->
                readersStorage.disable(state.tag)
                stateManagers.forEach {
                    it.forget(state.tag)
                }
                // Each removed tag must have an observer in the old map, or an AssertionError is
                // thrown after storage and managers were already updated.
                oldObservers[state.tag]?.apply {
                    this.state.removeObserver(readerConnectionObserver)
                    action(CardReaderStateObserver.Action.Destroy)
                } ?: throw AssertionError()
            }
        // New tags are written to storage, attached to the shared observer and registered with
        // every manager.
        newStates
            .asSequence()
            .filter { states ->
                oldStates.none { it.tag == states.tag }
            }.forEach { state ->
                readersStorage.replace(state.tag, state.info)
                // A new tag without an observer is stored but neither observed nor registered.
                // Here reader comes from the observer, as the receiver of apply.
                newObservers[state.tag]?.apply {
                    // Reader updates are delivered on the events loop, which then queues them as
                    // actions.
                    this.state.addObserver(readerConnectionObserver, eventsLoop)
                    stateManagers.forEach { manager ->
                        manager.register(state.tag, state.info.model, reader)
                    }
                }
            }
    }

    /**
     * Stops readers for a pause or a reload without touching storage, unlike removal in
     * mutateReaders. A reader without an observer throws an AssertionError.
     */
    private fun stopReaders(
        states: List<CardReaderState>,
        observers: Map<String, CardReaderStateObserver>,
    ) =
        states
            .asSequence()
            .map { it.tag }
            .map { it to (observers[it] ?: throw AssertionError()) }
            .forEach {
                stateManagers.forEach { manager ->
                    manager.forget(it.first)
                }
                it.second.state.removeObserver(readerConnectionObserver)
                it.second.action(CardReaderStateObserver.Action.Destroy)
            }

    /**
     * Removes any entry with the same tag, then appends the new state unless it is a disabled,
     * disconnected, non-integrated reader. A tag not in the list is simply appended.
     */
    private fun updateStates(
        states: List<CardReaderState>,
        state: CardReaderState,
    ): List<CardReaderState> = states.asSequence()
        .filter { it.tag != state.tag }.let {
            when (state) {

                is CardReaderState.Disconnected ->
                    when {
                        state.disabled && !state.info.capabilities.isIntegratedReader -> it
                        else -> it + state
                    }

                else -> it + state
            }
        }.toList()

    /**
     * An AssertionError, so handlers that catch Exception do not swallow it.
     */
    class IllegalTransitionException(state: ReadersManager.State, action: ReadersManager.Action) :
        AssertionError("Invalid action $action in state $state")
}
