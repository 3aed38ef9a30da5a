/*
 * Handles the step whose replies go to processCloseResponse, and every non-terminal outcome leads
 * to CheckState. CheckState sends a queued request or returns to ActiveState2. Both timers stop on
 * entry. Error and busy replies stop them again and fail the current request before the switch.
 * Requests that arrive meanwhile are only queued. Disconnect and keep-alive timeout end in
 * ClosedState, and a connect failure ends in FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class CloseState extends BaseState {

	public CloseState(ConnectionContext context) {
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		
		// Timers are stopped on entry so one armed earlier cannot fire handleTimeout in this state.
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
	}

	@Override
	public void handleTimeout() {
		// Neither timer is stopped on this path; CheckState is entered right after the timeout is
		// handled.
		getContext().handleResponseTimeout();
		getContext().setState(new CheckState(getContext()));
	}

	@Override
	public void handleResponseRequest() {
		getContext().processCloseResponse();
		getContext().setState(new CheckState(getContext()));
	}

	@Override
	public void handleTransaction() throws TimException {
		// Queued only; CheckState's onEnter is where a queued request gets sent.
		getContext().enqueueRequest();
	}

	@Override
	public void disconnect() {
		// The connection is shut down before the timers stop, and listeners hear of the disconnect
		// before ClosedState is set.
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
		getContext().setState(new CheckState(getContext()));
	}

	@Override
	public void handleResponseBusy() {
		// Busy gets the same handling as an error: both timers stop and the current request fails.
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
		getContext().failCurrentRequest();
		getContext().setState(new CheckState(getContext()));
	}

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
		// Whatever throws, the Throwable is logged and ClosedState is set anyway; the steps after
		// the failing call, such as notifyDisconnected, are skipped.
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
