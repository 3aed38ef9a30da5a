/*
 * Handles the step whose replies go to processResumeResponse. Both timers stop on entry, and
 * timeouts, replies, errors and busy replies all lead to CheckState, which sends any queued
 * request. Error and busy replies also stop the timers and fail the current request first.
 * Transactions and balance requests are only queued. Disconnect and keep-alive timeout end in
 * ClosedState, and a connect failure ends in FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class ResumeState extends BaseState {

	public ResumeState(ConnectionContext context) {
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		
		// Both timers stop on entry so one from the previous state cannot fire handleTimeout here.
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
	}

	@Override
	public void handleTimeout() {
		// No timer is stopped here before CheckState is entered.
		getContext().handleResponseTimeout();
		getContext().setState(new CheckState(getContext()));
	}

	@Override
	public void handleResponseRequest() {
		getContext().processResumeResponse();
		getContext().setState(new CheckState(getContext()));
	}

	@Override
	public void handleTransaction() throws TimException {
		// Queued only; nothing is sent while this state is current.
		getContext().enqueueRequest();
	}

	@Override
	public void disconnect() {
		// Order: shut down the connection, stop both timers, notify listeners, install
		// ClosedState.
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
		// Busy is handled exactly like an error.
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
		// If a step throws, the Throwable is logged and ClosedState is still set; steps after the
		// failing one, such as notifyDisconnected, are skipped.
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
