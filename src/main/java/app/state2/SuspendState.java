/*
 * Handles the step whose replies go to processSuspendResponse. Both timers stop on entry, and each
 * non-terminal outcome leads to CheckState, which sends a queued request or returns to
 * ActiveState2. Error and busy replies stop the timers and fail the current request first.
 * Requests are only queued. Disconnect and keep-alive timeout end in ClosedState, and a connect
 * failure ends in FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class SuspendState extends BaseState {

	public SuspendState(ConnectionContext context) {
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		
		// Stopping both timers on entry keeps one from the previous state from firing handleTimeout
		// here.
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
	}

	@Override
	public void handleTimeout() {
		// Neither timer is stopped on this path before CheckState.
		getContext().handleResponseTimeout();
		getContext().setState(new CheckState(getContext()));
	}

	@Override
	public void handleResponseRequest() {
		getContext().processSuspendResponse();
		getContext().setState(new CheckState(getContext()));
	}

	@Override
	public void handleTransaction() throws TimException {
		// Queued only; CheckState's onEnter sends queued requests.
		getContext().enqueueRequest();
	}

	@Override
	public void disconnect() {
		// The connection is shut down, the timers stop, and listeners are notified, all before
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
		getContext().setState(new CheckState(getContext()));
	}

	@Override
	public void handleResponseBusy() {
		// Busy uses the same steps as an error reply.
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
		// Any Throwable is logged and ClosedState is still installed; the calls after the one that
		// threw do not run.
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
