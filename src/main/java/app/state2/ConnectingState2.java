/*
 * Starts a session on entry after clearing both timers, then waits for the result. A request
 * response closes the channel and goes to VerifyState or NegotiationState, depending on
 * canRecover. Timeouts, errors and busy replies lead to VerifyState. Disconnects and keep-alive
 * timeouts close the socket and go to ClosedState2, and a connect failure goes to FailedState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class ConnectingState2 extends BaseState {

	public ConnectingState2(ConnectionContext context) {
		// no need to validate context, already done in base class
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().startSession();
	}

	@Override
	public void handleTimeout() {
		// A timeout here only starts the retry timer. The timers are not cancelled in this handler
		// before VerifyState takes over.
		getContext().startRetryTimer();
		getContext().setState(new VerifyState(
				getContext()));
	}

	@Override
	public void handleResponseRequest() {
		// Both branches close the channel first. canRecover only decides whether the next state is
		// VerifyState or NegotiationState.
		if (getContext().canRecover()) {
			getContext().closeChannel();
			getContext().setState(new VerifyState(
					getContext()));
		} else {
			getContext().closeChannel();
			getContext().setState(new NegotiationState(
					getContext()));
		}
	}

	@Override
	public void handleBalance() throws TimException {
		// Balance and transaction requests are only sent; the state stays ConnectingState2.
		getContext().sendRequest();
	}

	@Override
	public void disconnect() {
		// Pending requests are cancelled first, then the timers, and the socket is closed last,
		// before ClosedState2 takes over.
		getContext().cancelPendingRequests();
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().closeSocket();
		getContext().setState(new ClosedState2(
				getContext()));
	}

	@Override
	public void handleResponseError() {
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		// Error and busy replies both reset the session after cancelling the timers and then go to
		// VerifyState.
		getContext().resetSession();
		getContext().setState(new VerifyState(
				getContext()));
	}

	@Override
	public void handleTransaction() throws TimException {
		getContext().sendRequest();
	}

	@Override
	public void handleConnected() {
	}
	
	@Override
	public void handleKeepAliveTimeout() {
		// Any failure during teardown is logged, and the state still becomes ClosedState2.
		try {
			getContext().cancelTimeoutTimer();
			getContext().cancelKeepAliveTimer();
			getContext().resetTransport();
			getContext().closeSocket();
			getContext().setState(new ClosedState2(
				getContext()));
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Exception", e);
			getContext().setState(new ClosedState2(
			getContext()));
		}
	}
	
	@Override
	public void handleConnectFailed() {
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().setState(new FailedState(
			getContext()));
	}
	
	@Override
	public void handleResponseBusy() {		
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().resetSession();
		getContext().setState(new VerifyState(
				getContext()));		
	}
}
