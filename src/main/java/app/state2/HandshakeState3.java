package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;

/**
 * Applies the first pending condition on entry and moves to the matching state. Balance and
 * transaction requests restart the handshake.
 */
public class HandshakeState3 extends BaseState {

	public HandshakeState3(ConnectionContext context) {
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		// Keep-alive is restarted before the status update so that it runs while the checks below
		// are made.
		if (((ConnectionContext) getContext()).isKeepAliveEnabled()) {
			((ConnectionContext) getContext()).cancelKeepAliveTimer();
			((ConnectionContext) getContext()).cancelTimeoutTimer();
			((ConnectionContext) getContext()).startKeepAlive();
		}
		((ConnectionContext) getContext()).updateStatus();
		// A pending timeout cancels both timers, including the keep-alive just started above.
		if (((ConnectionContext) getContext()).hasPendingTimeout()) {
			((ConnectionContext) getContext()).cancelTimeoutTimer();
			((ConnectionContext) getContext()).cancelKeepAliveTimer();
		}

		// The checks run in priority order. The first match transitions and returns, so later
		// flags are not read. An auth requirement wins over everything else.
		if (((ConnectionContext) getContext()).isAuthRequired()) {
			((ConnectionContext) getContext()).cancelTimeoutTimer();
			((ConnectionContext) getContext()).cancelKeepAliveTimer();
			((ConnectionContext) getContext()).startHandshake();			
			((ConnectionContext) getContext()).setState(new AuthState2(
					(ConnectionContext) getContext()));
			return;
		}

		if (((ConnectionContext) getContext()).isErrorPending()) {
			((ConnectionContext) getContext()).reportError();
			((ConnectionContext) getContext()).setState(new ErrorState2(
					(ConnectionContext) getContext()));	
			return;
		}
		if (((ConnectionContext) getContext()).isWaitPending()) {
			((ConnectionContext) getContext()).startWait();
			((ConnectionContext) getContext()).setState(new WaitState(
					(ConnectionContext) getContext()));
			return;
		}
		if (((ConnectionContext) getContext()).isIdlePending()) {
			((ConnectionContext) getContext()).enterIdle();
			((ConnectionContext) getContext()).setState(new IdleState2(
					(ConnectionContext) getContext()));
			return;
		}
		if (((ConnectionContext) getContext()).isConnectPending()) {
			((ConnectionContext) getContext()).startConnecting();
			((ConnectionContext) getContext()).setState(new ConnectingState(
					(ConnectionContext) getContext()));
			return;
		}

		if (((ConnectionContext) getContext()).isClosingPending()) {
			((ConnectionContext) getContext()).startClosing();
			((ConnectionContext) getContext()).setState(new ClosingState(
					(ConnectionContext) getContext()));
			return;
		}

		if (((ConnectionContext) getContext()).isClosedPending()) {
			((ConnectionContext) getContext()).markClosed();
			((ConnectionContext) getContext()).setState(new ClosedState(
					(ConnectionContext) getContext()));
			return;
		}
		// This is the last check and does not return. If nothing matched, HandshakeState3 stays
		// current.
		if (((ConnectionContext) getContext()).isIdleRequested()) {			
			((ConnectionContext) getContext()).stopIdleTimer();
			((ConnectionContext) getContext()).setState(new IdleState((ConnectionContext) getContext()));	
		}				
	}

	/**
	 * The running handshake is cancelled before a new one starts.
	 */
	@Override
	public void handleBalance() throws TimException {
		((ConnectionContext) getContext()).cancelHandshake();
		((ConnectionContext) getContext()).startHandshake();			
		((ConnectionContext) getContext()).setState(new AuthState2(
				(ConnectionContext) getContext()));			
	}

	/**
	 * The transaction is recorded before the handshake, so it is pending once AuthState2 is
	 * entered.
	 */
	@Override
	public void handleTransaction() throws TimException {
		((ConnectionContext) getContext()).requestTransaction();
		((ConnectionContext) getContext()).startHandshake();			
		((ConnectionContext) getContext()).setState(new AuthState2(
				(ConnectionContext) getContext()));			
	}
}
