/*
 * Handles the step whose replies go to processPollResponse, and each non-terminal outcome leads to
 * CheckState, which sends a queued request and goes to ActiveState, or goes to ActiveState2. Both
 * timers stop on entry. Error and busy replies stop them again and fail the current request.
 * Requests are only queued. Disconnect and keep-alive timeout end in ClosedState, and a connect
 * failure ends in FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class PollState extends BaseState {

	public PollState(ConnectionContext context) {
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();

		// Stopped on entry so that a timer armed by the previous state cannot fire handleTimeout
		// here.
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
		getContext().processPollResponse();
		getContext().setState(new CheckState(getContext()));
	}

	@Override
	public void handleTransaction() throws TimException {
		// Queued only; CheckState's onEnter is where a queued request is sent.
		getContext().enqueueRequest();
	}

	@Override
	public void disconnect() {
		// Shutdown, then both timers stop, then listeners are notified, and ClosedState is set
		// last.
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
		// Busy is handled the same as an error reply.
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
		// Any Throwable is logged and still leads to ClosedState; the steps after the one that
		// threw are skipped.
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
