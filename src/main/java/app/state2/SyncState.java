/*
 * Handles the step whose replies go to processSyncResponse. A reply there ends the connection and
 * goes to ClosedState rather than continuing. Both timers stop on entry. A timeout, error or busy
 * reply leads to CheckState, and error and busy replies also stop the timers and fail the current
 * request. Requests are only queued. Disconnect and keep-alive timeout end in ClosedState, and a
 * connect failure ends in FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class SyncState extends BaseState {

	public SyncState(ConnectionContext context) {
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
		// No timer is stopped here before CheckState is entered.
		getContext().handleResponseTimeout();
		getContext().setState(new CheckState(getContext()));
	}

	@Override
	public void handleResponseRequest() {
		// After the sync response the connection is shut down, listeners are told of the
		// disconnect and the state closes.
		getContext().processSyncResponse();
		// Unlike disconnect, this path does not call stopResponseTimer or stopRetryTimer before
		// ClosedState is set.
		getContext().shutdownConnection();
		getContext().notifyDisconnected();
		getContext().setState(new ClosedState(getContext()));
	}

	@Override
	public void handleTransaction() throws TimException {
		// Queued only; nothing is sent from this state.
		getContext().enqueueRequest();
	}

	@Override
	public void disconnect() {
		// Shutdown comes first, then both timers stop, then listeners are notified, then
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
		// When any step throws, the Throwable is logged, the remaining steps are skipped, and
		// ClosedState is set anyway.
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
