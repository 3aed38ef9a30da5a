/*
 * Mirrors AuthState4 but falls back to LoginState instead of ActiveState2. With keep-alive on,
 * entry restarts the keep-alive cycle and goes straight to LoginState; with keep-alive off, the
 * state waits. A request response is completed and leads to a reconnect or to ActiveState2.
 * Timeouts, errors and busy replies go to LoginState, and disconnects and keep-alive timeouts
 * close the socket and go to ClosedState2.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class RetryState2 extends BaseState {

	public RetryState2(ConnectionContext context) {
		super(context);
	}

	@Override
    public void onEnter() throws TimException, SocketException {
        super.onEnter();
        if(getContext().isKeepAliveEnabled()) {
			getContext().cancelKeepAliveTimer();
			getContext().cancelTimeoutTimer();
			getContext().startKeepAlive();
			// The transition happens within onEnter, so with keep-alive on, this state never
			// handles an event.
			getContext().setState(new LoginState(getContext()));
        }
    }

	@Override
	public void handleTimeout() {
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().startRetryTimer();
		getContext().setState(new LoginState(getContext()));
	}

	@Override
	public void handleResponseRequest() throws TimException {
		// completeResponse runs in both branches. A reconnect starts only when it is allowed and
		// the context is not disposed.
		if (getContext().isReconnectAllowed() && !getContext().isDisposed()) {
			getContext().completeResponse();
			getContext().startReconnect();
			getContext().setState(new ReconnectState(getContext()));
		} else {
			getContext().completeResponse();
			getContext().setState(new ActiveState2(getContext()));
		}
	}

	@Override
	public void handleBalance() throws TimException {
		getContext().sendRequest();
	}

	@Override
	public void disconnect() {
		// Pending requests are cancelled before the timers and the socket, and then ClosedState2
		// takes over.
		getContext().cancelPendingRequests();
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().closeSocket();				
		getContext().setState(new ClosedState2(getContext()));		
	}

	@Override
	public void handleResponseError() {
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().resetSession();						
		getContext().setState(new LoginState(getContext()));		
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
		// Throwable is caught so that a failing teardown still ends in ClosedState2.
		try {
			getContext().cancelTimeoutTimer();
			getContext().cancelKeepAliveTimer();
			getContext().resetTransport();
			getContext().closeSocket();
			getContext().setState(new ClosedState2(getContext()));
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Exception", e);
			getContext().setState(new ClosedState2(getContext()));
		}
	}
	
	@Override
	public void handleTrxStateBecameIdle() throws TimException {
		// The pending transaction is retried only when the context is disposed.
		if (getContext().isDisposed()) {
			getContext().retryPendingTransaction();
		}
    }
	
	@Override
	public void handleConnectFailed() {
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().setState(new FailedState(getContext()));
	}

	@Override
	public void handleResponseBusy() {		
		// A busy reply changes nothing while the context is disposed; otherwise the session is
		// reset and LoginState takes over.
		if (!getContext().isDisposed()) {
			getContext().resetSession();
			getContext().setState(new LoginState(getContext()));		
		}		
	}
}
