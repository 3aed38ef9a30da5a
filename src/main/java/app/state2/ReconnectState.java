/*
 * Handles the step whose replies go to processReconnectResponse, and every non-terminal outcome
 * passes to CheckState. CheckState sends a queued request or returns to ActiveState2. Both timers
 * stop on entry. Error and busy replies stop them again and fail the current request. Requests are
 * only queued. Disconnect and keep-alive timeout end in ClosedState, and a connect failure ends in
 * FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class ReconnectState extends BaseState {

	public ReconnectState(ConnectionContext context) {
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		
		// Stopping both timers on entry keeps a timer from the previous state from calling
		// handleTimeout here.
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
		getContext().processReconnectResponse();
		getContext().setState(new CheckState(getContext()));
	}

	@Override
	public void handleTransaction() throws TimException {
		// Queued only; CheckState sends queued requests when it is entered.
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
		getContext().setState(new CheckState(getContext()));
	}

	@Override
	public void handleResponseBusy() {
		// Busy follows the same steps as an error reply.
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
		// On any Throwable the later steps are skipped and the error is logged, but ClosedState is
		// still installed.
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
