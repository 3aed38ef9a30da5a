/*
 * Handles events while a request is in progress, and each handler works on the shared
 * ConnectionContext before it installs the next state object. Transactions and balance requests
 * are only queued. A queued request is sent later, when the transaction state becomes idle. Busy
 * replies are ignored while a request is pending. Disconnect and keep-alive timeout end in
 * ClosedState, and a connect failure ends in FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class ActiveState extends BaseState {

	public ActiveState(ConnectionContext context) {
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		
		// If the request has already completed, timers stop, it is completed and the state returns
		// to CheckState; otherwise timers are left as they are.
		if (getContext().isRequestCompleted()) {
			getContext().stopRetryTimer();
			getContext().stopResponseTimer();
			getContext().completeRequest();

			getContext().setState(new CheckState(getContext()));
		}
	}

	@Override
	public void handleTimeout() {
		// Timers stop before the timeout is handled so neither fires again after CheckState.
		getContext().stopResponseTimer();
		getContext().stopRetryTimer();
		getContext().handleResponseTimeout();
		getContext().setState(new CheckState(getContext()));
	}

	@Override
	public void handleResponseRequest() {
		// A response leads to LoginState; timeout and error lead to CheckState.
		getContext().processActiveResponse();
		// processActiveResponse runs before LoginState is installed, so LoginState starts with the
		// response already handled; neither timer is stopped on this path.
		getContext().setState(new LoginState(getContext()));
	}

	@Override
	public void handleTransaction() throws TimException {
		// The request is only queued here; handleTrxStateBecameIdle is what sends it later, once
		// isRequestPending reports true.
		getContext().enqueueRequest();
	}

	@Override
	public void disconnect() {
		// The connection is shut down first, then both timers stop, and listeners are told of the
		// disconnect before ClosedState is installed.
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
		// While a request is pending, a busy reply does nothing: the timers keep running and
		// ActiveState stays current. Only when none is pending is the current request failed and
		// CheckState entered.
		if (!getContext().isRequestPending()) {
			getContext().stopResponseTimer();
			getContext().stopRetryTimer();
			getContext().failCurrentRequest();
			getContext().setState(new CheckState(getContext()));
		}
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
		// If any step throws, the later steps are skipped (for example notifyDisconnected when
		// closeConnection fails), the Throwable is logged, and ClosedState is still set.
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

	@Override
	public void handleTrxStateBecameIdle() throws TimException {
		// With no pending request, nothing is sent; a TimException from sendQueuedRequest passes
		// to the caller without a state change.
		if (getContext().isRequestPending()) {
			getContext().sendQueuedRequest();
		}
	}
}
