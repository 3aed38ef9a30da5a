/*
 * Defines the internal transaction as a state machine driven by actions: start and cancel, plus
 * results of session requests, the location lookup and socket changes. The states name a path from
 * Initial through URL fetching, then states holding a session and socket, then result fetching, to
 * Completed or Failed. Two factories build the implementation, one from an OkHttpClient and one
 * from a prepared service, socket and state factory. Socket error types are mapped to public
 * failure reasons.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.payment.PaymentTypeValidator
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsAdapter
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.network.QrcCreateInStoreSessionResult
import com.torlatro.sdk.feature.qrc.network.QrcGetInStoreSessionResult
import com.torlatro.sdk.feature.qrc.network.QrcService
import com.torlatro.sdk.feature.qrc.network.QrcSocket
import com.torlatro.sdk.feature.qrc.network.ReferenceInterceptor
import com.torlatro.sdk.feature.qrc.network.create
import java.util.UUID
import okhttp3.OkHttpClient

internal interface QrcTransactionInternal : QrcTransaction {
  /**
   * Observable current state; toPublicState derives the public state from it.
   */
  val state: com.torlatro.sdk.commons.state.State<State>

  fun action(action: Action)

  sealed class Action(private val name: String) {
    override fun toString(): String = name

    object Start : Action("Start")
    object Cancel : Action("Cancel")
    object NotAuthenticated : Action("NotAuthenticated")
    // Each action's name joins its parent and detail, so a result of class X prints as
    // CreateSessionRequest.Result(X), using the result's simple class name.
    sealed class CreateSessionRequest(detail: String) : Action("CreateSessionRequest.${detail}") {
      object Error : CreateSessionRequest("Error")
      object LocationFetchFail : CreateSessionRequest("LocationFetchFail")
      class Result(val result: QrcCreateInStoreSessionResult) :
          CreateSessionRequest("Result(${result.javaClass.simpleName})")
    }

    sealed class GetInStoreSessionResultRequest(detail: String) :
        Action("GetInStoreSessionResultRequest.${detail}") {
      object Error : GetInStoreSessionResultRequest("Error")
      class Result(val result: QrcGetInStoreSessionResult) :
          GetInStoreSessionResultRequest("Result(${result.javaClass.simpleName})")
    }

    sealed class SocketStateChanged(detail: String) : Action("SocketStateChanged.${detail}") {
      object Ready : SocketStateChanged("Ready")
      /**
       * The name embeds the event's own toString.
       */
      class Event(val event: QrcSocket.EventIn) : SocketStateChanged("Event(${event})")
      object Closed : SocketStateChanged("Closed")
    }
  }

  sealed class State(private val name: String) {
    override fun toString(): String = name

    object Initial : State("Initial")
    object FetchingUrl : State("FetchingUrl")
    // States that hold the session together with its socket
    sealed class HasSocket(val session: QrcSession, val socket: QrcSocket, detail: String) :
        State("HasSocket.${detail}") {
      class Connecting(session: QrcSession, socket: QrcSocket) :
          HasSocket(session, socket, "Connecting")

      class Subscribing(session: QrcSession, socket: QrcSocket) :
          HasSocket(session, socket, "Subscribing")

      class Subscribed(session: QrcSession, socket: QrcSocket) :
          HasSocket(session, socket, "Subscribed")

      class Scanned(session: QrcSession, socket: QrcSocket) :
          HasSocket(session, socket, "Scanned")

      class Processed(session: QrcSession, socket: QrcSocket) :
          HasSocket(session, socket, "Processed")
    }

    /**
     * Keeps the acknowledgement string and the session once no socket is held.
     */
    class FetchingResult(
      val ack: String,
      val session: QrcSession,
    ) : State("FetchingResult")

    /**
     * Both end states keep the transaction id alongside the outcome.
     */
    class Completed(val id: UUID, val payment: QrcPayment) : State("Completed")
    class Failed(val id: UUID, val reason: QrcTransactionFailureReason) : State("Failed")
  }

  companion object
}

/**
 * Builds a transaction from network pieces, with the service and the socket sharing one client, so
 * both send the reference when one is present.
 */
internal fun QrcTransactionInternal.Companion.create(
    qrcPaymentType: QrcPaymentType, info: QrcTransactionInfoInternal,
    validator: PaymentTypeValidator,
    okHttpClient: OkHttpClient, locationInfo: LocationInfo,
    reporterAdapter: TransactionAnalyticsAdapter, eventsLoop: EventsLoop, log: Log
): QrcTransactionInternal {
    // A client that carries the transaction reference, when one is given
    val updatedClient = info.reference?.run { okHttpClient.newBuilder().addInterceptor(ReferenceInterceptor(this)).build() } ?: okHttpClient
    // The service is bound to the payment type and the transaction id.
    val qrcService = QrcService.create(qrcPaymentType, info.id, updatedClient, log)
    // The socket is passed as a lambda, so each call to it creates a fresh socket instead of
    // reusing one.
    return QrcTransactionInternalImpl(
        info,
        validator,
        qrcService,
        { QrcSocket.create(info.id, updatedClient, eventsLoop, log) },
        locationInfo, reporterAdapter, eventsLoop, log
    )
}

/**
 * Builds a transaction around an existing service and socket; the state factory receives a
 * callback over two states and returns the mutable state, so the caller decides how state is held.
 */
internal fun QrcTransactionInternal.Companion.create(
    info: QrcTransactionInfoInternal,
    validator: PaymentTypeValidator,
    service: QrcService,
    socket: QrcSocket,
    stateFactory: ((QrcTransactionInternal.State, QrcTransactionInternal.State) -> Unit) -> MutableState<QrcTransactionInternal.State>,
    locationInfo: LocationInfo,
    eventsLoop: EventsLoop,
    log: Log,
    analytics: TransactionAnalyticsAdapter
): QrcTransactionInternal {
    // Here the socket lambda returns the same given socket on every call.
    return QrcTransactionInternalImpl(
        info,
        validator,
        service,
        { socket },
        locationInfo,
        analytics,
        eventsLoop,
        log,
        stateFactory
    )
}

/**
 * Maps socket errors to failure reasons: buyer cancellation and timeout keep their meaning, and
 * every other error type becomes TechnicalError.
 */
internal fun QrcSocket.ErrorType.toFailureReason(): QrcTransactionFailureReason {
    return when (this) {
        is QrcSocket.ErrorType.Cancelled -> QrcTransactionFailureReason.CancelledByBuyer
        is QrcSocket.ErrorType.CaptureIssue -> QrcTransactionFailureReason.TechnicalError
        is QrcSocket.ErrorType.Failed -> QrcTransactionFailureReason.TechnicalError
        is QrcSocket.ErrorType.FailedToHandle -> QrcTransactionFailureReason.TechnicalError
        is QrcSocket.ErrorType.IllegalState -> QrcTransactionFailureReason.TechnicalError
        is QrcSocket.ErrorType.Timeout -> QrcTransactionFailureReason.Timeout
        is QrcSocket.ErrorType.Unknown -> QrcTransactionFailureReason.TechnicalError
    }
}
