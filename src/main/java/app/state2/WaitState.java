/*
 * Handles the step whose replies go to processWaitResponse, delegating each event to the shared
 * ConnectionContext before installing the next state. Both timers stop on entry. A timeout or
 * reply moves to VerifyState without stopping them. Error and busy replies stop both timers and
 * fail the current request first, and a connect failure stops the timers and installs FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

/**
 * Every exit except disconnect, connect failure and keep-alive timeout leads to VerifyState;
 * requests arriving while waiting are queued, not sent.
 */
public class WaitState extends BaseState {

	public WaitState(ConnectionContext context) {
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		
		// Timers are stopped on entry so one armed by the previous state cannot call handleTimeout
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
	public void handleResponseRequest() {
		// VerifyState then sends a pending request and goes to ReadyState, or goes to LoginState
		// when there is none.
		getContext().processWaitResponse();
		getContext().setState(new VerifyState(getContext()));
	}

	@Override
	public void handleTransaction() throws TimException {
		getContext().enqueueRequest();
	}

	@Override
	public void disconnect() {
		// The connection is shut down, both timers stop, listeners are notified, and ClosedState
		// is set last.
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
		// Busy is handled exactly like an error, with no pending-request check.
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
		getContext().failCurrentRequest();
		getContext().setState(new VerifyState(getContext()));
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
		// If any call throws, the Throwable is logged and ClosedState is still set; the calls
		// after the one that threw are skipped.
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
