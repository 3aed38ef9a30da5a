/*
 * Reacts to connection events in this state by delegating each action to the ConnectionContext and
 * then moving on with setState. Entry runs the base entry logic and then cancels both timers. A
 * response, a timeout, an error reply and a busy reply all lead to VerifyState; the response is
 * first handed to processClosedResponse. Balance and transaction requests are rejected. A
 * disconnect or keep-alive timeout closes the connection and ends in ClosedState2, and a failed
 * connect goes to FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class ClosedState extends BaseState {
    public ClosedState(ConnectionContext context) {
        super(context);
    }

    @Override
    public void handleTimeout() {
        // The timeout is reported without cancelling timers here, then control passes to
        // VerifyState.
        getContext().notifyTimeout();
        getContext().setState(new VerifyState(getContext()));
    }

    @Override
    public void handleResponseRequest() {
        getContext().processClosedResponse();
        getContext().setState(new VerifyState(getContext()));
    }

    @Override
    public void handleBalance() throws TimException {
        getContext().rejectRequest();
    }

    @Override
    public void disconnect() {
        // Listeners are told first, then both timers stop and the connection closes; the state
        // change comes last, once cleanup is done.
        getContext().notifyDisconnect();
        getContext().cancelRequestTimer();
        getContext().cancelResponseTimer();
        getContext().closeConnection();
        getContext().setState(new ClosedState2(getContext()));
    }

    /**
     * Connected events are ignored here.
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
        // The timers are cleared after super.onEnter(), so whatever the base entry does runs
        // before the cancellation.
        getContext().cancelRequestTimer();
        getContext().cancelResponseTimer();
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
            // If any step of the cleanup throws, the Throwable is logged at SEVERE and
            // ClosedState2 is still installed.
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
