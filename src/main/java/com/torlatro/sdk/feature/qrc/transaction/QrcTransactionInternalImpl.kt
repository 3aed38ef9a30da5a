/*
 * Runs a QRC payment as a state machine. Every call to action posts it to the events loop, where
 * reduce asks next for the following state, stores it, and only then runs effect. Effects call the
 * service or the socket, and their callbacks come back as new actions, so every state change
 * passes through the same reducer. The usual path is Initial, FetchingUrl, then the HasSocket
 * states Connecting, Subscribing, Subscribed, Scanned and Processed, then FetchingResult and
 * Completed; any step may end in Failed.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.stateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.payment.PaymentTypeValidator
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsAdapter
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import com.torlatro.sdk.feature.qrc.network.QrcCreateInStoreSessionResult
import com.torlatro.sdk.feature.qrc.network.QrcGetInStoreSessionResult
import com.torlatro.sdk.feature.qrc.network.QrcService
import com.torlatro.sdk.feature.qrc.network.QrcSocket
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal.Action
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal.State

/**
 * The QRC payment: checks the amount, creates an in-store session at the last known location,
 * follows the session's WebSocket (subscribe, scanned, processed, completed) and fetches the
 * payment. Every action is reduced on [eventsLoop]; the side effects of a change run after it.
 */
internal class QrcTransactionInternalImpl(
  override val info: QrcTransactionInfoInternal,
  private val validator: PaymentTypeValidator,
  private val service: QrcService,
  private val socketFactory: () -> QrcSocket,
  private val locationInfo: LocationInfo,
  private val analytics: TransactionAnalyticsAdapter,
  private val eventsLoop: EventsLoop,
  log: Log,
  stateFactory: ((State, State) -> Unit) -> MutableState<State> = { MutableState.create(State.Initial, it) },
) : QrcTransactionInternal {

  private val logger = log["QrcTransaction"]

  // The action being reduced, which the analytics of its change are told
  private var reducing: Action = Action.Start

  // Starts at Initial. On every change the analytics adapter gets the old state, the new state and
  // the action held in reducing.
  override val state: MutableState<State> = stateFactory { old, new -> analytics.map(old, new, reducing) }

  // Turns socket states into actions and ignores every other socket state. It is added when
  // Connecting is entered and removed when the state leaves HasSocket.
  private val socketObserver = stateObserver<QrcSocket.State> {
    when (it) {
      is QrcSocket.State.Ready -> action(Action.SocketStateChanged.Ready)
      is QrcSocket.State.Event -> action(Action.SocketStateChanged.Event(it.event))
      is QrcSocket.State.Closed -> action(Action.SocketStateChanged.Closed)
      else -> Unit
    }
  }

  // reduce runs only inside the posted block, so the reducer and its effects run on eventsLoop and
  // not on the thread of a socket or service callback.
  override fun action(action: Action) {
    eventsLoop.post { reduce(action) }
  }

  override fun cancel() = action(Action.Cancel)

  // Computes the next state and records the action for analytics. Effects run only when update
  // returns true, and they get both the state before and the state after.
  private fun reduce(action: Action) {
    val old = state.value
    val next = next(old, action)
    logger.d("$action: $old -> $next")
    // Set before update, so the change callback passed to stateFactory sees the action that caused
    // the change.
    reducing = action
    if (state.update { next }) effect(old, next)
  }

  // Does nothing but compute, apart from calling socketFactory. An action that doesn't fit the
  // current state leaves it unchanged, which drops late callbacks. Example: a cancel during
  // FetchingUrl gives Failed, so the createSession result that arrives later meets a state that
  // isn't FetchingUrl and is ignored.
  private fun next(state: State, action: Action): State {
    // Completed and Failed are final for Cancel and NotAuthenticated; the other actions are
    // already limited to the state they expect.
    val ended = state is State.Completed || state is State.Failed
    return when (action) {
      // Start acts only once, from Initial; a second Start keeps the current state.
      Action.Start -> if (state is State.Initial) start() else state
      Action.Cancel -> if (ended) state else failed(QrcTransactionFailureReason.CancelledByMerchant)
      Action.NotAuthenticated -> if (ended) state else failed(QrcTransactionFailureReason.NotAuthenticated)
      Action.CreateSessionRequest.Error ->
        if (state is State.FetchingUrl) failed(QrcTransactionFailureReason.NetworkError) else state
      Action.CreateSessionRequest.LocationFetchFail ->
        if (state is State.FetchingUrl) failed(QrcTransactionFailureReason.LocationFetchFailed) else state
      is Action.CreateSessionRequest.Result -> when {
        state !is State.FetchingUrl -> state
        // The socket is made here but is observed and started only in effect. Any result other
        // than a created session fails with the reason given by toFailureReason.
        action.result is QrcCreateInStoreSessionResult.SessionCreated ->
          State.HasSocket.Connecting(action.result.session, socketFactory())
        else -> failed(action.result.toFailureReason())
      }
      Action.SocketStateChanged.Ready ->
        if (state is State.HasSocket.Connecting) State.HasSocket.Subscribing(state.session, state.socket) else state
      is Action.SocketStateChanged.Event -> if (state is State.HasSocket) onEvent(state, action.event) else state
      // A socket that closes while the payment still needs it fails the payment as a network
      // error.
      Action.SocketStateChanged.Closed ->
        if (state is State.HasSocket) failed(QrcTransactionFailureReason.NetworkError) else state
      Action.GetInStoreSessionResultRequest.Error ->
        if (state is State.FetchingResult) failed(QrcTransactionFailureReason.NetworkError) else state
      is Action.GetInStoreSessionResultRequest.Result -> when {
        state !is State.FetchingResult -> state
        // The completed state carries the transaction's own id and the payment from the result.
        action.result is QrcGetInStoreSessionResult.Completed -> State.Completed(info.id, action.result.payment)
        else -> failed(action.result.toFailureReason())
      }
    }
  }

  // The amount is checked before any network call. A rejected amount fails at once, with the
  // validator's reason converted.
  private fun start(): State = when (val result = validator.validate(info.checkout.amount)) {
    PaymentTypeValidator.Result.Ok -> State.FetchingUrl
    else -> failed(result.toQrcTransactionFailureReason())
  }

  // Subscribed, Scanned and Processed each move on only from the states before them, and Processed
  // may come without Scanned. Completed moves on from any socket state, keeping the session and
  // the ack used to fetch the result; Error fails from any socket state.
  private fun onEvent(state: State.HasSocket, event: QrcSocket.EventIn): State = when (event) {
    is QrcSocket.EventIn.Subscribed ->
      if (state is State.HasSocket.Subscribing) State.HasSocket.Subscribed(state.session, state.socket) else state
    QrcSocket.EventIn.Scanned ->
      if (state is State.HasSocket.Subscribed) State.HasSocket.Scanned(state.session, state.socket) else state
    QrcSocket.EventIn.Processed ->
      if (state is State.HasSocket.Subscribed || state is State.HasSocket.Scanned) {
        State.HasSocket.Processed(state.session, state.socket)
      } else state
    is QrcSocket.EventIn.Completed -> State.FetchingResult(event.ack, state.session)
    is QrcSocket.EventIn.Error -> failed(event.type.toFailureReason())
  }

  // Every failure carries the transaction's id.
  private fun failed(reason: QrcTransactionFailureReason) = State.Failed(info.id, reason)

  // Runs after a change, in three steps: first drop a socket the new state no longer holds, then
  // cancel the server session if the merchant cancelled, then start the work of the new state.
  private fun effect(old: State, next: State) {
    // Leaving HasSocket, for FetchingResult, Completed or Failed, removes the observer before
    // Stop, so no later socket state is turned into an action.
    if (old is State.HasSocket && next !is State.HasSocket) {
      old.socket.state.removeObserver(socketObserver)
      old.socket.action(QrcSocket.Action.Stop)
    }
    // Only HasSocket and FetchingResult hold a session; a cancel before a session exists needs no
    // server call.
    val session = (old as? State.HasSocket)?.session ?: (old as? State.FetchingResult)?.session
    if (session != null && next is State.Failed && next.reason == QrcTransactionFailureReason.CancelledByMerchant) {
      // The cancel call's outcome is only logged, because the state is already Failed.
      service.cancelInStoreSession(session.uuid) { logger.d("Session cancelled: $it") }
    }
    when (next) {
      // Each state's work begins when that state is entered; FetchingUrl starts the session
      // request.
      State.FetchingUrl -> createSession()
      is State.HasSocket.Connecting -> {
        // Observed before Start, so a Ready that follows Start reaches the observer.
        next.socket.state.addObserver(socketObserver, eventsLoop)
        next.socket.action(QrcSocket.Action.Start(next.session.wssUrl))
      }
      is State.HasSocket.Subscribing ->
        next.socket.action(QrcSocket.Action.Send(QrcSocket.EventOut.Subscribe(next.session.uuid)))
      is State.FetchingResult -> service.getInStoreSessionResult(next.ack) {
        // The outcome comes back as an action, so it is reduced on the loop against whatever state
        // holds at that moment.
        action(
          when (it) {
            is Success -> Action.GetInStoreSessionResultRequest.Result(it.value)
            is Failure -> Action.GetInStoreSessionResultRequest.Error
          }
        )
      }
      else -> Unit
    }
  }

  private fun createSession() {
    // With no last known location the request is never sent, and LocationFetchFail is posted like
    // any other action. It fails the payment only if the state is still FetchingUrl when it is
    // reduced.
    val location = locationInfo.lastKnown ?: return action(Action.CreateSessionRequest.LocationFetchFail)
    val coordinates = QrcCoordinates(location.latitude, location.longitude)
    service.createInStoreSession(info.checkout, coordinates, info.currency) {
      action(
        when (it) {
          is Success -> Action.CreateSessionRequest.Result(it.value)
          is Failure -> Action.CreateSessionRequest.Error
        }
      )
    }
  }

  // Any result not listed here becomes TechnicalError.
  private fun QrcCreateInStoreSessionResult.toFailureReason() = when (this) {
    QrcCreateInStoreSessionResult.FeatureNotEnabledOrMissingPermission -> QrcTransactionFailureReason.FeatureNotEnabled
    QrcCreateInStoreSessionResult.ActivationNotCompleted -> QrcTransactionFailureReason.ActivationNotCompleted
    QrcCreateInStoreSessionResult.NoProductName -> QrcTransactionFailureReason.ProductWithoutDescription
    // A missing merchant and bad seller data both reach the app as SellerDataError.
    QrcCreateInStoreSessionResult.MerchantNotFound,
    QrcCreateInStoreSessionResult.SellerDataError -> QrcTransactionFailureReason.SellerDataError
    QrcCreateInStoreSessionResult.BackendError -> QrcTransactionFailureReason.BackendError
    else -> QrcTransactionFailureReason.TechnicalError
  }

  private fun QrcGetInStoreSessionResult.toFailureReason() = when (this) {
    QrcGetInStoreSessionResult.FeatureNotEnabledOrMissingPermission -> QrcTransactionFailureReason.FeatureNotEnabled
    QrcGetInStoreSessionResult.SellerDataError -> QrcTransactionFailureReason.SellerDataError
    QrcGetInStoreSessionResult.BackendError -> QrcTransactionFailureReason.BackendError
    else -> QrcTransactionFailureReason.TechnicalError
  }
}
