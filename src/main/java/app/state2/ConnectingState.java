/*
 * Reacts to events in the connecting step by delegating each one to the shared ConnectionContext
 * and then installing a new state object. A timeout or a reply passed to processConnectingResponse
 * moves on without touching the timers. Error and busy replies stop both timers and fail the
 * current request first. A connect failure stops the timers and installs FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

/**
 * Every exit but disconnect, connect failure and keep-alive timeout leads to VerifyState;
 * requests that arrive meanwhile are queued, never sent from here.
 */
public class ConnectingState extends BaseState {

	public ConnectingState(ConnectionContext context) {
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		
		// Both timers stop on entry, so one left running by the previous state cannot fire
		// handleTimeout here.
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
	}

	@Override
	public void handleTimeout() {
		// No timer is stopped here before VerifyState is entered.
		getContext().handleResponseTimeout();
		getContext().setState(new VerifyState(getContext()));
	}

	@Override
	public void handleResponseRequest() {
		// VerifyState sends a pending request and goes to ReadyState, or goes to LoginState when
		// there is none.
		getContext().processConnectingResponse();
		getContext().setState(new VerifyState(getContext()));
	}

	@Override
	public void handleTransaction() throws TimException {
		getContext().enqueueRequest();
	}

	@Override
	public void disconnect() {
		// The connection is shut down, the timers stop, listeners are notified, and then
		// ClosedState is set, in that order.
		getContext().shutdownConnection();
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
		getContext().notifyDisconnected();
		getContext().setState(new ClosedState(getContext()));
	}

	@Override
	public void handleBalance() throws TimException {
		getContext().enqueueRequest();
	}

	@Override
	public void handleResponseError() {
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
		getContext().failCurrentRequest();
		getContext().setState(new VerifyState(getContext()));
	}

	@Override
	public void handleResponseBusy() {
		// Busy is handled the same as an error, with no check for a pending request.
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
		getContext().failCurrentRequest();
		getContext().setState(new VerifyState(getContext()));
	}

	/**
	 * Only the timers are stopped here; no request is failed and listeners are not notified before
	 * FailedState.
	 */
	@Override
	public void handleConnectFailed() {
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
		getContext().setState(new FailedState(getContext()));
	}

	@Override
	public void handleConnected() {
	}

	@Override
	public void handleKeepAliveTimeout() {
		// On any Throwable the rest of the steps are skipped, the error is logged, and ClosedState
		// is still set.
		try {
			getContext().stopResponseTimer();
			getContext().stopRetryTimer();
			getContext().closeConnection();
			getContext().notifyDisconnected();
			getContext().setState(new ClosedState(getContext()));
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Exception", e);
			getContext().setState(new ClosedState(getContext()));
		}
	}

}
