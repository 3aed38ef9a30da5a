/*
 * Provides the default event handling that the other state2 states inherit. Each instance holds
 * one non-null ConnectionContext and a logger named after the terminal and this package. Most
 * failure events (error, invalid, busy, request response) cancel both timers, close the socket,
 * reset the state and end in ClosedState2. A disconnect either restarts the connection or closes,
 * depending on the retry limits. timeout and connected throw IllegalStateException unless a
 * subclass overrides them, and notifications are passed to the context.
 */
package app.state2;

import app.config.Terminal;
import app.connection.ConnectionContext;
import app.connection.ConnectionState;
import com.six.timapi.TimException;

import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseState implements ConnectionState {
	/**
	 * Set once in the constructor and never null, because the constructor rejects null before
	 * anything else runs.
	 */
	private final ConnectionContext context;
    /**
     * Protected so that subclasses can log failures from their catch blocks.
     */
    protected Logger logger = null;
    
	public BaseState(ConnectionContext context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		this.context = context;
		// Builds the logger name as the terminal's logger name plus this package name with the
		// leading Terminal.PACKAGE_NAME characters removed. substring throws
		// StringIndexOutOfBoundsException if the package name is shorter than that prefix.
		logger = Logger.getLogger(context.getTerminal().getLoggerName() + this.getClass().getPackage().getName().substring(Terminal.PACKAGE_NAME.length()));
	}

	@Override
	public void handleTimeout() throws TimException {
		// Timeouts are not expected in a state that does not override this handler, so they are
		// reported as an illegal state.
		throw new IllegalStateException("...");
	}

	@Override
	public void handleResponseRequest() throws TimException, IOException {
		// The timers are cancelled before the socket is closed and the state reset, so no timer
		// fires while the state is moving to ClosedState2.
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().closeSocket();
		getContext().resetState();
		getContext().setState(new ClosedState2(getContext()));		
	}

	@Override
	public void onExit() {
		// do nothing
	}

	@Override
	public void handleBalance() throws TimException, SocketException {
		// Without an override, a balance request aborts the connection instead of sending
		// anything.
		getContext().abortConnection();				
	}

	@Override
	public void disconnect() throws TimException {
		// The base disconnect only closes the socket. Unlike several subclasses, it does not
		// cancel pending requests or timers.
		getContext().closeSocket();						
		getContext().setState(new ClosedState2(getContext()));					
	}

	@Override
	public void handleResponseInvalid() {
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().closeSocket();
		getContext().resetState();						
		getContext().setState(new ClosedState2(getContext()));	
	}

	@Override
	public void handleResponseError() {
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().closeSocket();
		getContext().resetState();						
		getContext().setState(new ClosedState2(getContext()));		
	}

	@Override
	public void handleConnected() throws TimException {
		throw new IllegalStateException("...");
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		// do nothing
	}

	@Override
	public void handleDisconnected() throws SocketException {
		// A reconnect is attempted only when retry is allowed and not yet exhausted. Both branches
		// cancel the timers and reset the transport first and differ only in whether a new
		// connection starts.
		if (getContext().isRetryAllowed() && !getContext().isRetryExhausted()) {
			getContext().cancelTimeoutTimer();
			getContext().cancelKeepAliveTimer();
			getContext().resetTransport();
			getContext().startConnection();
			getContext().setState(new StartState(getContext()));
		} else {
			getContext().cancelTimeoutTimer();
			getContext().cancelKeepAliveTimer();
			getContext().resetTransport();
			getContext().setState(new ClosedState2(getContext()));
		}		
	}

	@Override
	public void handleNotificationVasInfo() {
		getContext().processVasInfo();
	}

	@Override
	public void handleKeepAliveTimeout() {
		// Throwable is caught so that the state ends in ClosedState2 even if the teardown itself
		// fails; the failure is logged at SEVERE.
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
		// do nothing
	}

	@Override
	public void handleNotificationKeepAlive() {
		// do nothing
	}

	@Override
	public void handleConnectFailed() throws SocketException {
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().setState(new FailedState(getContext()));	
	}

	@Override
	public void handleTransaction() throws TimException, SocketException {
		getContext().abortConnection();				
	}

	@Override
	public void handleKeepAliveTimer() {
		// Each keep-alive timer tick sends one keep-alive through the context.
		getContext().sendKeepAlive();
	}

	@Override
	public void handleNotificationLicenseChanged() {
		getContext().applyLicenseChange();
	}

	@Override
	public void handleResponseBusy() {		
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();		
		getContext().closeSocket();
		getContext().resetState();						
		getContext().setState(new ClosedState2(getContext()));		
	}

	@Override
	public void handleNotificationStatusChanged() {
		getContext().applyStatusChange();
	}

	public ConnectionContext getContext() {
		return this.context;
	}

	@Override
	public String toString() {
		// The canonical class name identifies the current state in log output.
		return this.getClass().getCanonicalName();
	}
}
