/*
 * Handles events in the step whose replies go to processErrorResponse. Both timers stop on entry.
 * Each non-terminal outcome then passes through VerifyState, which sends a pending request or
 * falls back to LoginState. Error and busy replies also fail the current request and stop the
 * timers. Disconnect and keep-alive timeout end in ClosedState, and a connect failure ends in
 * FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Level;

/**
 * Timeout, error response, error and busy replies all lead to VerifyState; requests that
 * arrive meanwhile are only queued.
 */
public class ErrorState2 extends BaseState {

	public ErrorState2(ConnectionContext context) {
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();

		// Both timers stop on entry so one left by the previous state cannot fire handleTimeout
		// here.
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
	}

	@Override
	public void handleTimeout() {
		// Neither timer is stopped here before VerifyState.
		getContext().handleResponseTimeout();
		getContext().setState(new VerifyState(getContext()));
	}

	@Override
	public void handleResponseRequest() throws IOException {
		getContext().processErrorResponse();
		getContext().setState(new VerifyState(getContext()));
	}

	@Override
	public void handleTransaction() throws TimException {
		getContext().enqueueRequest();
	}

	@Override
	public void disconnect() {
		// The connection is shut down before the timers stop, and listeners are notified before
		// ClosedState is set.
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
		// Busy follows the error path exactly: both timers stop and the current request is failed.
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
		getContext().failCurrentRequest();
		getContext().setState(new VerifyState(getContext()));
	}

	@Override
	public void handleConnectFailed() {
		// Only the timers are stopped before FailedState; the current request is not failed here.
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
		getContext().setState(new FailedState(getContext()));
	}

	@Override
	public void handleConnected() {
	}

	@Override
	public void handleKeepAliveTimeout() {
		// If a step throws, the later steps are skipped and the Throwable is logged, but
		// ClosedState is still installed.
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
