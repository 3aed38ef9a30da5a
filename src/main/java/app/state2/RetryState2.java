package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

/**
 * Like AuthState4, except that timeout, error and busy lead to LoginState instead of ActiveState2.
 */
public class RetryState2 extends BaseState {

	public RetryState2(ConnectionContext context) {
		super(context);
	}

	@Override
    public void onEnter() throws TimException, SocketException {
        super.onEnter();
        // With keep-alive enabled, keep-alive is restarted and the state moves straight on to
        // LoginState. Otherwise it stays here.
        if(((ConnectionContext)getContext()).isKeepAliveEnabled()) {
			((ConnectionContext)getContext()).cancelKeepAliveTimer();
			((ConnectionContext)getContext()).cancelTimeoutTimer();
			((ConnectionContext)getContext()).startKeepAlive();
			((ConnectionContext)getContext()).setState(new LoginState((ConnectionContext)getContext()));
        }
    }

	/**
	 * Both timers are cancelled before the retry timer is armed, so only the retry timer is
	 * running on entering LoginState.
	 */
	@Override
	public void handleTimeout() {
		((ConnectionContext)getContext()).cancelTimeoutTimer();
		((ConnectionContext)getContext()).cancelKeepAliveTimer();
		((ConnectionContext)getContext()).startRetryTimer();
		((ConnectionContext)getContext()).setState(new LoginState((ConnectionContext)getContext()));
	}

	@Override
	public void handleResponseRequest() throws TimException {
		// A reconnect needs both permission and a context that is not disposed. Either way,
		// completeResponse runs before the transition.
		if (((ConnectionContext)getContext()).isReconnectAllowed() && !((ConnectionContext)getContext()).isDisposed()) {
			((ConnectionContext)getContext()).completeResponse();
			((ConnectionContext)getContext()).startReconnect();
			((ConnectionContext)getContext()).setState(new ReconnectState((ConnectionContext)getContext()));
		} else {
			((ConnectionContext)getContext()).completeResponse();
			((ConnectionContext)getContext()).setState(new ActiveState2((ConnectionContext)getContext()));
		}
	}

	@Override
	public void handleBalance() throws TimException {
		((ConnectionContext)getContext()).sendRequest();
	}

	@Override
	public void disconnect() {
		((ConnectionContext)getContext()).cancelPendingRequests();
		((ConnectionContext)getContext()).cancelTimeoutTimer();
		((ConnectionContext)getContext()).cancelKeepAliveTimer();
		((ConnectionContext)getContext()).closeSocket();				
		((ConnectionContext)getContext()).setState(new ClosedState2((ConnectionContext)getContext()));		
	}

	@Override
	public void handleResponseError() {
		((ConnectionContext)getContext()).cancelTimeoutTimer();
		((ConnectionContext)getContext()).cancelKeepAliveTimer();
		((ConnectionContext)getContext()).resetSession();						
		((ConnectionContext)getContext()).setState(new LoginState((ConnectionContext)getContext()));		
	}

	@Override
	public void handleTransaction() throws TimException {
		((ConnectionContext)getContext()).sendRequest();		
	}

	@Override
	public void handleConnected() {
	}
	
	@Override
	public void handleKeepAliveTimeout() {
		// The transition to ClosedState2 happens even if the teardown throws. The catch block logs
		// the Throwable and switches anyway.
		try {
			((ConnectionContext)getContext()).cancelTimeoutTimer();
			((ConnectionContext)getContext()).cancelKeepAliveTimer();
			((ConnectionContext)getContext()).resetTransport();
			((ConnectionContext)getContext()).closeSocket();
			((ConnectionContext)getContext()).setState(new ClosedState2((ConnectionContext)getContext()));
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Exception", e);
			((ConnectionContext)getContext()).setState(new ClosedState2((ConnectionContext)getContext()));
		}
	}
	
	@Override
	public void handleTrxStateBecameIdle() throws TimException {
		// Only a disposed context retries the pending transaction.
		if (((ConnectionContext)getContext()).isDisposed()) {
			((ConnectionContext)getContext()).retryPendingTransaction();
		}
    }
	
	@Override
	public void handleConnectFailed() {
		((ConnectionContext)getContext()).cancelTimeoutTimer();
		((ConnectionContext)getContext()).cancelKeepAliveTimer();
		((ConnectionContext)getContext()).setState(new FailedState((ConnectionContext)getContext()));
	}

	@Override
	public void handleResponseBusy() {		
		// When the context is disposed, busy is ignored and no transition happens.
		if (!((ConnectionContext) getContext()).isDisposed()) {
			((ConnectionContext) getContext()).resetSession();
			((ConnectionContext) getContext()).setState(new LoginState((ConnectionContext) getContext()));		
		}		
	}
}
