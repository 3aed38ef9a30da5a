/*
 * Handles the step whose replies go to processProbeResponse. Both timers stop on entry, and
 * timeouts, replies, errors and busy replies all continue to VerifyState. Error and busy replies
 * also stop the timers and fail the current request. Transactions and balance requests are only
 * queued. Disconnect and keep-alive timeout end in ClosedState, and a connect failure ends in
 * FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class ProbeState extends BaseState {

	public ProbeState(ConnectionContext context) {
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		
		// Timers are stopped on entry so one armed earlier cannot fire handleTimeout here.
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
	}

	@Override
	public void handleTimeout() {
		// The timers are not stopped here before the switch to VerifyState.
		getContext().handleResponseTimeout();
		getContext().setState(new VerifyState(getContext()));
	}

	@Override
	public void handleResponseRequest() {
		// VerifyState then sends a pending request and goes to ReadyState, or goes to LoginState.
		getContext().processProbeResponse();
		getContext().setState(new VerifyState(getContext()));
	}

	@Override
	public void handleTransaction() throws TimException {
		getContext().enqueueRequest();
	}

	@Override
	public void disconnect() {
		// The connection is shut down first, then the timers stop, then listeners are notified,
		// then ClosedState.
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
		// Busy is treated as an error: both timers stop and the current request fails.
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
		// If any call throws, the Throwable is logged, the remaining calls are skipped, and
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
