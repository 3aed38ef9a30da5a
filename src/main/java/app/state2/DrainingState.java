/*
 * Handles response traffic while a transaction is being drained. A request response prepares the
 * transaction and, depending on the close and disposed flags, marks the context active and goes to
 * ActiveState, or completes the transaction and goes to ActiveState2. Any failure in that path,
 * and also timeouts, errors and busy replies, go to ReconnectState2. Disconnects and keep-alive
 * timeouts close the socket and go to ClosedState2.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.util.logging.Level;

public class DrainingState extends BaseState {

	public DrainingState(ConnectionContext context) {
		super(context);
	}

	@Override
	public void handleTimeout() {
	    getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		// The retry timer starts only after both timers are cancelled, and then ReconnectState2
		// takes over.
		getContext().startRetryTimer();
		getContext().setState(new ReconnectState2(getContext()));
	}

	@Override
	public void handleResponseRequest() {
		try {
			// Close requested and not disposed: the transaction is prepared and the context marked
			// active, without completeTransaction. Otherwise it is prepared and completed. For
			// example, with the close flag set but the context disposed, the second path runs.
			if (getContext().isCloseRequested() && !getContext().isDisposed()) {
				try {
					getContext().prepareTransaction();
					getContext().markActive();
				} catch (Throwable e) {
					logger.log(Level.SEVERE, "Exception", e);	
					getContext().setState(new ReconnectState2(getContext()));
					return;
				}
				getContext().setState(new ActiveState(getContext()));
				return;
			}
			getContext().prepareTransaction();
			getContext().completeTransaction();			
			getContext().setState(new ActiveState2(getContext()));
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Exception", e);	
			getContext().setState(new ReconnectState2(getContext()));
			return;
		}  
	}

	@Override
	public void handleBalance() throws TimException {
		getContext().sendRequest();
	}

	@Override
	public void disconnect() {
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
		getContext().setState(new ReconnectState2(getContext()));		
	}

	@Override
	public void handleConnected() {
	}
		
	@Override
	public void handleKeepAliveTimeout() {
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
		// A read starts only when the context is disposed; otherwise the idle event is ignored.
		if (getContext().isDisposed()) {
			getContext().startRead();
		}
    }
	
	@Override
	public void handleConnectFailed() {
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().setState(new FailedState(getContext()));	
	}
	
	@Override
	public void handleTransaction() throws TimException {
		getContext().sendRequest();
	}
	
	@Override
	public void handleResponseBusy() {		
		// A busy reply is ignored while the context is disposed.
		if (!getContext().isDisposed()) {
			getContext().resetSession();
			getContext().setState(new ReconnectState2(getContext()));
		}
	}
}
