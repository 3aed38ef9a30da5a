/*
 * Starts a session by preparing the ConnectionContext on entry and deciding from its connection,
 * login and activation flags where to go next. A connected but not yet logged-in and not activated
 * context starts a login and moves to RetryState. Any other connected context goes straight to
 * VerifyState. A timeout, an error reply or a busy reply stops both timers, is reported, and leads
 * to VerifyState. Balance and transaction requests are rejected, disconnects and keep-alive
 * timeouts end in ClosedState2, and a failed connect goes to FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class StartupState extends BaseState {
    public StartupState(ConnectionContext context) {
        super(context);
    }

    @Override
    public void handleTimeout() {
        // Both timers stop before the timeout is reported and VerifyState takes over.
        getContext().cancelRequestTimer();
        getContext().cancelResponseTimer();
        getContext().notifyTimeout();
        getContext().setState(new VerifyState(getContext()));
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
     * Because this handler does nothing, a later connected event does not rerun the startup check
     * in onEnter.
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
        // prepareStartup runs before the flags are read, so the checks below see the context after
        // this preparation.
        getContext().prepareStartup();
        // Connected but not yet logged in or activated: start the login request
        if (getContext().isConnected() && !getContext().isLoggedIn() && !getContext().isActivated()) {
            getContext().startLogin();
            getContext().setState(new RetryState(getContext()));
        } else if (getContext().isConnected()) {
            getContext().setState(new VerifyState(getContext()));
        }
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
            // Any Throwable from the keep-alive cleanup is logged, and ClosedState2 is still
            // installed.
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
