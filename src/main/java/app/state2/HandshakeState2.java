/*
 * Handles the step whose replies go to processHandshakeResponse. Both timers stop on entry, and
 * each non-terminal outcome leads to VerifyState, which sends a pending request or goes to
 * LoginState. Error and busy replies stop both timers and fail the current request first.
 * Transactions and balance requests are only queued. Disconnect and keep-alive timeout end in
 * ClosedState, and a connect failure ends in FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class HandshakeState2 extends BaseState {

	public HandshakeState2(ConnectionContext context) {
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		
		// Timers are stopped on entry so one armed earlier cannot raise handleTimeout in this state.
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
	}

	@Override
	public void handleTimeout() {
		// The timers are left as they are on this path before VerifyState is entered.
		getContext().handleResponseTimeout();
		getContext().setState(new VerifyState(getContext()));
	}

	@Override
	public void handleResponseRequest() {
		getContext().processHandshakeResponse();
		getContext().setState(new VerifyState(getContext()));
	}

	@Override
	public void handleTransaction() throws TimException {
		// Queued only; no request is sent while this state is current.
		getContext().enqueueRequest();
	}

	@Override
	public void disconnect() {
		// Shutdown happens first, then both timers stop, then listeners are notified, and
		// ClosedState comes last.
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
		// Busy uses the same steps as an error reply.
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
		// Any Throwable skips the remaining steps, is logged, and still leads to ClosedState;
		// listeners are not notified if closeConnection is the call that threw.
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
