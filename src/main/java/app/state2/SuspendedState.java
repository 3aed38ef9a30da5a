/*
 * Holds a suspended session. Keep-alive events are ignored here, and a timeout closes the socket
 * and goes to ClosedState2. A request response picks one of three paths from the context's flags:
 * start a read and go to DrainingState, complete the transaction and go to ActiveState, or
 * complete it and go to ActiveState2. Errors and busy replies reset the session and go to
 * RecoveringState, and disconnects close the socket and go to ClosedState2.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class SuspendedState extends BaseState {

	public SuspendedState(ConnectionContext context) {
		super(context);
	}

	@Override
    public void onEnter() throws TimException, SocketException {
        super.onEnter();
        // The timers are cancelled only while the suspend flag is still set, but updateSuspension
        // runs in every case.
        if (getContext().isSuspendPending()) {
        	getContext().cancelTimeoutTimer();
        	getContext().cancelKeepAliveTimer();
        }
        getContext().updateSuspension();
    }

	@Override
	public void handleTimeout() {
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		// A timeout resets the transport and closes the socket, in that order, after both timers
		// are cancelled.
		getContext().resetTransport();
		getContext().closeSocket();
		getContext().setState(new ClosedState2(getContext()));		
	}

	@Override
	public void handleResponseRequest() {
	    try {
	    	// Wait requested without a pending stop is checked first. For example, with both the
	    	// wait and close flags set and no stop pending, only the read path runs and
	    	// DrainingState takes over.
	    	if (getContext().isWaitRequested() && !getContext().isStopPending()) {
    			try {
    				getContext().beginTransaction(); 
    				getContext().startRead();
    			} catch (Throwable e) {		    			
    				logger.log(Level.SEVERE, "Exception", e);
    				getContext().setState(new ReconnectState2(getContext()));
    				return;
    			}
		    	getContext().setState(new DrainingState(getContext()));
		    	return;
    		}
			// Close requested and not disposed marks the context active and goes to ActiveState.
			// Otherwise the transaction is completed without markActive and ActiveState2 takes
			// over.
			if (getContext().isCloseRequested() && !getContext().isDisposed()) {
				try {
					getContext().beginTransaction();
					getContext().completeTransaction();
					getContext().markActive();
				} catch (Throwable e) {
					logger.log(Level.SEVERE, "Exception", e);
					getContext().setState(new ReconnectState2(getContext()));
					return;
				}
				getContext().setState(new ActiveState(getContext()));
    		} else {
				getContext().beginTransaction();
				getContext().completeTransaction();
				getContext().setState(new ActiveState2(getContext()));
    		}	
	    } catch (Throwable e) {
	    	logger.log(Level.SEVERE, "Exception", e);	
	    	getContext().setState(new RecoveringState(getContext()));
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
		getContext().setState(new RecoveringState(getContext()));		
	}

	@Override
	public void handleConnected() {
	}
		
	@Override
	public void handleKeepAliveTimeout() {
		// do nothing
	}
	
	@Override
	public void handleTrxStateBecameIdle() throws TimException {
		// Only when the context is disposed does an idle transaction state suspend the session
		// again and refresh the suspension.
		if (getContext().isDisposed()) {
			getContext().suspendSession();
			getContext().updateSuspension();
		}
    }
	
	@Override
	public void handleNotificationKeepAlive() {
		// do nothing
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
	public void handleKeepAliveTimer() {
		// do nothing
	}
	
	@Override
	public void handleResponseBusy() {		
		// A busy reply is ignored while the context is disposed.
		if (!getContext().isDisposed()) {
			getContext().resetSession();
			getContext().setState(new RecoveringState(getContext()));		
		}		
	}	
}
