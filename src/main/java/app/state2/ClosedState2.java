/*
 * Represents a connection that has been torn down. Entering it updates the status and cancels both
 * timers. A balance or transaction request starts a new connection through StartState, and a
 * connected event moves on to WaitingState2. Disconnect and keep-alive events are ignored. A
 * failed connect is retried only while the retry limits allow it.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;

public class ClosedState2 extends BaseState {
    public ClosedState2(ConnectionContext context) {
        super(context);
    }


    @Override
    public void onEnter() throws TimException, SocketException {
        super.onEnter();
        getContext().updateStatus();
        getContext().cancelTimeoutTimer();
        getContext().cancelKeepAliveTimer();
    }

    @Override
    public void handleBalance() throws SocketException {
    	// Any handshake in progress is cancelled before a fresh connection is started.
    	getContext().cancelHandshake();
        getContext().startConnection();
        getContext().setState(new StartState(getContext()));
    }

    @Override
    public void disconnect() throws TimException {
        // In this state a disconnect aborts the connection instead of closing the socket and
        // switching state.
        getContext().abortConnection();
    }

    @Override
    public void handleConnected() {
        // Unlike BaseState, which throws here, a connected event is accepted and leads to
        // WaitingState2.
        getContext().setState(new WaitingState2(getContext()));
    }
    
    @Override
    public void handleDisconnected() {
    	// do nothing
    }

    @Override
    public void handleKeepAliveTimeout() {
    	// do nothing
    }
    
    @Override
    public void handleKeepAliveTimer() {
    	// do nothing
    }
    
    @Override
    public void handleNotificationKeepAlive() {
    	// do nothing
    }

	@Override
	public void handleConnectFailed() throws SocketException {
		// When retry is not allowed or is exhausted, the failure is absorbed and the state stays
		// ClosedState2.
		if (getContext().isRetryAllowed() && !getContext().isRetryExhausted()) {
			getContext().cancelRetry();
			getContext().startConnection();
			getContext().setState(new StartState(getContext()));
		}
	}
	
	@Override
    public void handleTransaction() throws SocketException {
        // requestTransaction runs before startConnection, so the transaction request is recorded
        // first and the connection is opened afterwards.
        getContext().requestTransaction();
        getContext().startConnection();
        getContext().setState(new StartState(getContext()));
    }
}
