/*
 * Sends a request on entry and retries it on timeout while the ConnectionContext allows it. Entry
 * runs the base logic, cancels both timers and then calls sendRequest. A timeout resends and
 * installs a fresh RetryState while canResend() is true; otherwise it reports the timeout and goes
 * to VerifyState. A response goes through processRetryResponse to VerifyState, as do error and
 * busy replies. Balance and transaction requests are rejected, disconnects and keep-alive timeouts
 * end in ClosedState2, and a failed connect leads to FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class RetryState extends BaseState {
    public RetryState(ConnectionContext context) {
        super(context);
    }

    @Override
    public void handleTimeout() throws TimException {
        // As long as canResend() returns true, each timeout resends and installs a new RetryState;
        // the loop ends when canResend() returns false or another event arrives.
        if (getContext().canResend()) {
            getContext().resendRequest();
            // A new RetryState instance is installed, and its onEnter, when it runs, cancels the
            // timers and sends the request.
            getContext().setState(new RetryState(getContext()));
        } else {
            getContext().notifyTimeout();
            getContext().setState(new VerifyState(getContext()));
        }
    }

    @Override
    public void handleResponseRequest() {
        getContext().processRetryResponse();
        getContext().setState(new VerifyState(getContext()));
    }

    @Override
    public void handleBalance() throws TimException {
        getContext().rejectRequest();
    }

    @Override
    public void disconnect() {
        // Listeners are told first; both timers and the connection are then shut down before
        // ClosedState2 is set.
        getContext().notifyDisconnect();
        getContext().cancelRequestTimer();
        getContext().cancelResponseTimer();
        getContext().closeConnection();
        getContext().setState(new ClosedState2(getContext()));
    }

    /**
     * Connected events need no handling while retrying.
     */
    @Override
    public void handleConnected() {

    }

    @Override
    public void handleResponseError() {
        getContext().cancelRequestTimer();
        getContext().cancelResponseTimer();
        getContext().notifyResponseFailed();
        getContext().setState(new VerifyState(getContext()));
    }

    @Override
    public void onEnter() throws TimException, SocketException {
        super.onEnter();
        getContext().cancelRequestTimer();
        getContext().cancelResponseTimer();
        // Both timers are cancelled before sendRequest, so timers left over from an earlier
        // attempt are stopped before this send.
        getContext().sendRequest();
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
            // Any Throwable from cleanup is logged, and the state still becomes ClosedState2.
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
        getContext().setState(new VerifyState(getContext()));
    }
}
