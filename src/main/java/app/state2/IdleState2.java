/*
 * Handles the step whose replies go to processIdleResponse, using the shared ConnectionContext for
 * every action. Both timers stop on entry. A timeout or reply moves on to VerifyState without
 * stopping them. Error and busy replies first stop both timers and fail the current request.
 * Disconnect and keep-alive timeout end in ClosedState, and a connect failure stops the timers and
 * ends in FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

/**
 * Timeout, idle response, error and busy all lead to VerifyState; transactions and balance
 * requests that arrive meanwhile are only queued.
 */
public class IdleState2 extends BaseState {
	
	public IdleState2(ConnectionContext context) {
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		
		// Both timers stop on entry, so a timer left by the previous state cannot fire handleTimeout
		// here.
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
	}
	
	@Override
	public void handleTimeout() {
		// No timer is stopped before VerifyState here.
		getContext().handleResponseTimeout();
		getContext().setState(new VerifyState(getContext()));
	}
	
	@Override
	public void handleResponseRequest() {
		// VerifyState then decides: a pending request is sent and ReadyState follows, otherwise
		// LoginState.
		getContext().processIdleResponse();
		getContext().setState(new VerifyState(getContext()));
	}

	@Override
	public void handleTransaction() throws TimException {
		getContext().enqueueRequest();
	}

	@Override
	public void disconnect() {
		// The order is: shut down the connection, stop both timers, notify listeners, install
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
		getContext().setState(new VerifyState(getContext()));
	}

	@Override
	public void handleResponseBusy() {
		// Busy is handled exactly like an error, without checking for a pending request.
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
		// When any call throws, the Throwable is logged, the remaining calls are skipped, and
		// ClosedState is still set.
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
