/*
 * Handles the step whose replies go to processPollResponse, with VerifyState as the next state for
 * timeouts, replies, errors and busy replies. Both timers stop on entry. Error and busy replies
 * also stop them and fail the current request. Transactions and balance requests are only queued.
 * Disconnect and keep-alive timeout end in ClosedState, and a connect failure ends in FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class ListenState extends BaseState {
	
	public ListenState(ConnectionContext context) {
		super(context);
	}
		
	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		
		// Both timers stop on entry so a leftover one cannot fire handleTimeout here.
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
	}
	
	@Override
	public void handleTimeout() {
		// Neither timer is stopped on this path before VerifyState.
		getContext().handleResponseTimeout();
		getContext().setState(new VerifyState(getContext()));
	}
	
	@Override
	public void handleResponseRequest() {
		// It shares processPollResponse with PollState, but this state continues to VerifyState
		// instead of CheckState.
		getContext().processPollResponse();
		getContext().setState(new VerifyState(getContext()));
	}

	@Override
	public void handleTransaction() throws TimException {
		// Queued only; nothing is sent from this state.
		getContext().enqueueRequest();
	}

	@Override
	public void disconnect() {
		// The connection is shut down before the timers stop, and listeners are notified before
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
		// Busy takes the same path as an error reply.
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
		// If any step throws, it is logged and ClosedState is set anyway; the steps after it do
		// not run.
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
