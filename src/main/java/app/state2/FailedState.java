/*
 * Acts as a pass-through failure state that implements ConnectionState directly instead of
 * extending BaseState. onEnter tears the connection down and then immediately moves on, to
 * StartState if retry is allowed and not exhausted, or to ClosedState2 otherwise. Every event
 * handler throws IllegalStateException, so no event is treated as valid in this state.
 */
package app.state2;

import app.config.Terminal;
import app.connection.ConnectionContext;
import app.connection.ConnectionState;

import java.net.SocketException;
import java.util.logging.Logger;

public class FailedState implements ConnectionState {
	/**
	 * Must not be null; the constructor checks this before storing it.
	 */
	private final ConnectionContext context;
    protected Logger logger = null;
    
	public FailedState(ConnectionContext context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		this.context = context;
		// Uses the same naming as BaseState: the terminal logger name plus the package name with
		// the Terminal.PACKAGE_NAME prefix cut off.
		logger = Logger.getLogger(context.getTerminal().getLoggerName() + this.getClass().getPackage().getName().substring(Terminal.PACKAGE_NAME.length()));
	}

	@Override
	public void handleTimeout() {
		// Like every other handler in this class, this rejects the event because the state is left
		// during onEnter.
		throw new IllegalStateException("...");
	}

	@Override
	public void handleResponseRequest() {
		throw new IllegalStateException("...");
	}

	@Override
	public void onExit() {
		// do nothing
	}

	@Override
	public void handleBalance() {
		throw new IllegalStateException("...");
	}

	@Override
	public void disconnect() {
		throw new IllegalStateException("...");		
	}

	@Override
	public void handleResponseInvalid() {
		throw new IllegalStateException("...");	
	}

	@Override
	public void handleResponseError() {
		throw new IllegalStateException("...");		
	}

	@Override
	public void handleConnected() {
		throw new IllegalStateException("...");		
	}

	@Override
	public void onEnter() throws SocketException {
		// The teardown runs in a fixed order: timers, transport, then socket. It always runs
		// before the retry decision, so both outcomes start from a closed socket.
		getContext().cancelTimeoutTimer();
		getContext().cancelKeepAliveTimer();
		getContext().resetTransport();
		getContext().closeSocket();
		// The same condition as BaseState.handleDisconnected: retry must be allowed and not
		// exhausted. cancelRetry runs before the new connection starts.
		if (getContext().isRetryAllowed() && !getContext().isRetryExhausted()) {
			getContext().cancelRetry();
			getContext().startConnection();
			getContext().setState(new StartState(getContext()));
			return;
		}
		// cancelRetry is called on the closing path as well, so both exits clear the retry before
		// switching state.
		getContext().cancelRetry();
		getContext().setState(new ClosedState2(getContext()));
	}

	@Override
	public void handleDisconnected() {
		throw new IllegalStateException("...");		
	}

	@Override
	public void handleNotificationVasInfo() {
		throw new IllegalStateException("...");	
	}

	@Override
	public void handleKeepAliveTimeout() {
		throw new IllegalStateException("...");
	}
	
	@Override
	public void handleTrxStateBecameIdle() {
		throw new IllegalStateException("...");		
	}
	
	@Override
	public void handleNotificationKeepAlive() {
		throw new IllegalStateException("...");
	}
	
	@Override
	public void handleConnectFailed() {
		throw new IllegalStateException("...");			
	}
	
	@Override
	public void handleTransaction() {
		throw new IllegalStateException("...");		
	}
	
	@Override
	public void handleKeepAliveTimer() {
		throw new IllegalStateException("...");	
	}

	@Override
	public void handleNotificationLicenseChanged() {
		throw new IllegalStateException("...");	
	}

	@Override
	public void handleResponseBusy() {
		throw new IllegalStateException("...");
	}

	@Override
	public void handleNotificationStatusChanged() {
		throw new IllegalStateException("...");	
	}

	/**
	 * Gives access to the shared context; the class does not extend BaseState, so it provides this
	 * accessor itself.
	 */
	public ConnectionContext getContext() {
		return this.context;
	}

	@Override
	public String toString() {
		return this.getClass().getCanonicalName();
	}
}
