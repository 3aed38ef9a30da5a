/*
 * Decides on entry, after restarting keep-alive and updating the status, which handshake-related
 * flag to act on. The checks run in a fixed order, and the first match switches state and returns.
 * Authentication comes first, followed by error, wait, idle, connect, closing, closed and
 * idle-requested. If no flag is set, the state stays HandshakeState3. Balance and transaction
 * requests always restart the handshake and go to AuthState2.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;

public class HandshakeState3 extends BaseState {

	public HandshakeState3(ConnectionContext context) {
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		if (getContext().isKeepAliveEnabled()) {
			getContext().cancelKeepAliveTimer();
			getContext().cancelTimeoutTimer();
			getContext().startKeepAlive();
		}
		getContext().updateStatus();
		// A pending timeout only cancels both timers. It does not switch state, and the checks
		// below still run.
		if (getContext().hasPendingTimeout()) {
			getContext().cancelTimeoutTimer();
			getContext().cancelKeepAliveTimer();
		}

		// Authentication takes priority over every later flag. For example, with both the auth and
		// error flags set, the handshake starts and the error stays pending.
		if (getContext().isAuthRequired()) {
			getContext().cancelTimeoutTimer();
			getContext().cancelKeepAliveTimer();
			getContext().startHandshake();			
			getContext().setState(new AuthState2(
					getContext()));
			return;
		}

		if (getContext().isErrorPending()) {
			getContext().reportError();
			getContext().setState(new ErrorState2(
					getContext()));	
			return;
		}
		if (getContext().isWaitPending()) {
			getContext().startWait();
			getContext().setState(new WaitState(
					getContext()));
			return;
		}
		if (getContext().isIdlePending()) {
			getContext().enterIdle();
			getContext().setState(new IdleState2(
					getContext()));
			return;
		}
		if (getContext().isConnectPending()) {
			getContext().startConnecting();
			getContext().setState(new ConnectingState(
					getContext()));
			return;
		}

		if (getContext().isClosingPending()) {
			getContext().startClosing();
			getContext().setState(new ClosingState(
					getContext()));
			return;
		}

		if (getContext().isClosedPending()) {
			getContext().markClosed();
			getContext().setState(new ClosedState(
					getContext()));
			return;
		}
		// This is the last check. It is the only branch with no return, because nothing follows
		// it.
		if (getContext().isIdleRequested()) {			
			getContext().stopIdleTimer();
			getContext().setState(new IdleState(getContext()));	
		}				
	}

	@Override
	public void handleBalance() throws TimException {
		// Any handshake in progress is cancelled before a new one starts.
		getContext().cancelHandshake();
		getContext().startHandshake();			
		getContext().setState(new AuthState2(
				getContext()));			
	}

	@Override
	public void handleTransaction() throws TimException {
		// requestTransaction runs before startHandshake, so the transaction is recorded before
		// AuthState2 takes over.
		getContext().requestTransaction();
		getContext().startHandshake();			
		getContext().setState(new AuthState2(
				getContext()));			
	}
}
