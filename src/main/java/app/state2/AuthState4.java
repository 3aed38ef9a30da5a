/*
 * Waits for the outcome of a sent request. With keep-alive on, entry restarts the keep-alive cycle
 * and passes straight on to ActiveState2; with keep-alive off, the state stays put and waits for
 * events. A request response is completed and leads either to a reconnect or back to ActiveState2.
 * Timeouts, errors and busy replies also return to ActiveState2, after a retry timer or a session
 * reset. Disconnects and keep-alive timeouts tear the socket down into ClosedState2.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class AuthState4 extends BaseState {

	public AuthState4(ConnectionContext context) {
		super(context);
	}

	@Override
    public void onEnter() throws TimException, SocketException {
        super.onEnter();
        if(getContext().isKeepAliveEnabled()) {
			getContext().cancelKeepAliveTimer();
			getContext().cancelTimeoutTimer();
			getContext().startKeepAlive();
			// The transition happens inside onEnter, so with keep-alive on, none of this state's
			// event handlers gets to run.
			getContext().setState(new ActiveState2(getContext()));
        }
    }

	@Override
	public void handleTimeout() {
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().startRetryTimer();
		getContext().setState(new ActiveState2(getContext()));
	}

	@Override
	public void handleResponseRequest() throws TimException {
		// completeResponse runs in both branches. A reconnect starts only when it is allowed and
		// the context is not disposed; otherwise control goes back to ActiveState2.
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
		// Balance and transaction requests are only sent. The state stays AuthState4 until a
		// response event arrives.
		getContext().sendRequest();
	}

	@Override
	public void disconnect() {
		// Pending requests are cancelled before the timers and the socket, so none of them is left
		// waiting on a closed socket.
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
		getContext().setState(new ActiveState2(getContext()));		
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
		// Catching Throwable makes sure this state always ends in ClosedState2, even if resetting
		// the transport or closing the socket fails.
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
		// The pending transaction is retried only when the context reports itself disposed;
		// otherwise the idle event does nothing.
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
		// When the context is disposed, a busy reply is ignored and the state does not change.
		if (!getContext().isDisposed()) {
			getContext().resetSession();
			getContext().setState(new ActiveState2(getContext()));		
		}		
	}
}
