/*
 * Handles connection events while an authentication response is outstanding. Each handler works
 * through the ConnectionContext from getContext() and then installs the next state with setState.
 * A response either continues the request into RetryState2 or completes into LoginState. A
 * timeout, an error reply or a busy reply stops both timers, is reported, and falls back to
 * HandshakeState3. Balance and transaction requests are rejected, disconnects and keep-alive
 * timeouts end in ClosedState2, and a failed connect leads to FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class AuthState2 extends BaseState {
    public AuthState2(ConnectionContext context) {
        super(context);
    }

    @Override
    public void handleTimeout() {
        getContext().cancelRequestTimer();
        getContext().cancelResponseTimer();
        getContext().notifyTimeout();
        getContext().setState(new HandshakeState3(getContext()));
    }

    @Override
    public void handleResponseRequest() throws TimException {
        // Both conditions are needed to continue: if shouldContinue() is true but isCancelled() is
        // also true, the else branch runs and the flow ends in LoginState.
        if (getContext().shouldContinue() && !getContext().isCancelled()) {
            getContext().processAuthResponse();
            getContext().continueRequest();
            getContext().setState(new RetryState2(getContext()));
        } else {
            // The response is processed on this path too, so it is consumed whether or not the
            // request carries on.
            getContext().processAuthResponse();
            getContext().setState(new LoginState(getContext()));
        }
    }

    @Override
    public void handleBalance() throws TimException {
        getContext().rejectRequest();
    }

    @Override
    public void disconnect() {
        getContext().notifyDisconnect();
        getContext().cancelRequestTimer();
        getContext().cancelResponseTimer();
        getContext().closeConnection();
        getContext().setState(new ClosedState2(getContext()));
    }

    /**
     * Connected events need no action in this state.
     */
    @Override
    public void handleConnected() {

    }

    @Override
    public void handleResponseError() {
        getContext().cancelRequestTimer();
        getContext().cancelResponseTimer();
        getContext().notifyResponseFailed();
        getContext().setState(new HandshakeState3(getContext()));
    }

    @Override
    public void onEnter() throws TimException, SocketException {
        // Unlike most sibling states, entry here leaves the request and response timers running.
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
            // Any Throwable from the cleanup is only logged, and ClosedState2 is still installed,
            // so a failing close does not keep the machine in this state.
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
        getContext().setState(new HandshakeState3(getContext()));
    }
}
