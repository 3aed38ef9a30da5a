/*
 * Starts a reconnect on entry after cancelling both timers, then handles its outcome. A request
 * response finishes the reconnect and goes to ClosedState2 or WaitingState2, depending on
 * shouldCloseConnection. Timeouts, errors and busy replies go to FailedState, whose onEnter tears
 * down and decides whether to retry.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;

public class ReconnectState2 extends BaseState {

	public ReconnectState2(ConnectionContext context) {
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().startReconnect();
	}

	@Override
	public void handleTimeout() {
		// Only the retry timer is started here; the teardown is left to FailedState.onEnter.
		getContext().startRetryTimer();
		getContext().setState(new FailedState(getContext()));
	}

	@Override
	public void handleResponseRequest() {
		// finishReconnect runs in both branches. The socket is closed only when the context says
		// the connection should close.
		if (getContext().shouldCloseConnection()) {
			getContext().finishReconnect();
			getContext().closeSocket();
			getContext().setState(new ClosedState2(getContext()));
		} else {
			getContext().finishReconnect();
			getContext().setState(new WaitingState2(getContext()));
		}
	}

	@Override
	public void handleResponseError() {
		// Error and busy replies both cancel the timers and reset the session before FailedState
		// takes over.
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().resetSession();
		getContext().setState(new FailedState(getContext()));
	}

	@Override
	public void handleResponseBusy() {		
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().resetSession();			
		getContext().setState(new FailedState(getContext()));		
	}
}
