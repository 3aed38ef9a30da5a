/*
 * Handles events right after a connection is established, through the ConnectionContext and
 * setState. A response is processed with processConnectedResponse and advances to HandshakeState3.
 * A timeout, an error reply or a busy reply stops both timers, is reported, and drops back to
 * LoginState. Entry only runs the base logic and leaves the timers as they are. Balance and
 * transaction requests are rejected. A disconnect or keep-alive timeout closes the connection into
 * ClosedState2, and a failed connect goes to FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class ConnectedState extends BaseState {
    public ConnectedState(ConnectionContext context) {
        super(context);
    }

    @Override
    public void handleTimeout() {
        // Both timers are stopped before the timeout is reported and the flow returns to
        // LoginState.
        getContext().cancelRequestTimer();
        getContext().cancelResponseTimer();
        getContext().notifyTimeout();
        getContext().setState(new LoginState(getContext()));
    }

    @Override
    public void handleResponseRequest() {
        // Only a response moves forward to HandshakeState3; every failure path here returns to
        // LoginState instead.
        getContext().processConnectedResponse();
        getContext().setState(new HandshakeState3(getContext()));
    }

    @Override
    public void handleBalance() throws TimException {
        getContext().rejectRequest();
    }

    @Override
    public void disconnect() {
        // Listeners hear of the disconnect before the timers stop and the connection closes;
        // ClosedState2 is set last.
        getContext().notifyDisconnect();
        getContext().cancelRequestTimer();
        getContext().cancelResponseTimer();
        getContext().closeConnection();
        getContext().setState(new ClosedState2(getContext()));
    }

    /**
     * Already connected, so a further connected event is ignored.
     */
    @Override
    public void handleConnected() {

    }

    @Override
    public void handleResponseError() {
        getContext().cancelRequestTimer();
        getContext().cancelResponseTimer();
        getContext().notifyResponseFailed();
        getContext().setState(new LoginState(getContext()));
    }

    @Override
    public void onEnter() throws TimException, SocketException {
        super.onEnter();
    }


    @Override
    public void handleKeepAliveTimeout() {
        try {
            getContext().cancelRequestTimer();
            getContext().cancelResponseTimer();
            getContext().notifyKeepAliveTimeout();
            getContext().closeConnection();
            getContext().setState(new ClosedState2(getContext()));
        } catch (Throwable ex) {
            // Failures during keep-alive cleanup are logged at SEVERE, and ClosedState2 is
            // installed regardless.
            logger.log(Level.SEVERE, "Exception", ex);
            getContext().setState(new ClosedState2(getContext()));
        }
    }

    @Override
    public void handleConnectFailed() {
        getContext().cancelRequestTimer();
        getContext().cancelResponseTimer();
        getContext().setState(new FailedState(getContext()));
    }

    @Override
    public void handleTransaction() throws TimException {
        getContext().rejectRequest();
    }

    @Override
    public void handleResponseBusy() {
        getContext().cancelRequestTimer();
        getContext().cancelResponseTimer();
        getContext().notifyResponseFailed();
        getContext().setState(new LoginState(getContext()));
    }
}
