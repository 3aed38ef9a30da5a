package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.network.QrcCreateInStoreSessionResult
import com.torlatro.sdk.feature.qrc.network.QrcGetInStoreSessionResult
import com.torlatro.sdk.feature.qrc.network.QrcSocket
import java.util.UUID

internal interface QrcTransactionInternal : QrcTransaction {
  val state: com.torlatro.sdk.commons.state.State<State>

  fun action(action: Action)

  /**
   * The name feeds toString. Nested actions prefix their parent, giving for example
   * "CreateSessionRequest.Error" or "CreateSessionRequest.Result(<result class name>)".
   */
  sealed class Action(private val name: String) {
    override fun toString(): String = name

    object Start : Action("Start")
    object Cancel : Action("Cancel")
    object NotAuthenticated : Action("NotAuthenticated")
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
       * The name embeds the event's own toString, so logged text shows whatever that prints.
       */
      class Event(val event: QrcSocket.EventIn) : SocketStateChanged("Event(${event})")
      object Closed : SocketStateChanged("Closed")
    }
  }

  /**
   * The name feeds toString, and HasSocket subclasses log as "HasSocket.<detail>".
   */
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
     * This state keeps the session and ack but no socket.
     */
    class FetchingResult(
      val ack: String,
      val session: QrcSession,
    ) : State("FetchingResult")

    /**
     * Both end states keep the transaction id alongside the payment or failure reason.
     */
    class Completed(val id: UUID, val payment: QrcPayment) : State("Completed")
    class Failed(val id: UUID, val reason: QrcTransactionFailureReason) : State("Failed")
  }

  companion object
}
