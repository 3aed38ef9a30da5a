/*
 * Handles events in the start phase. Keep-alive events are ignored, and a transaction is queued or
 * rejected. A connect failure either retries the connect in a fresh StartState or closes into
 * ClosedState2, and a successful connect starts a handshake or moves to WaitingState2. onEnter is
 * not overridden, so the timers are not stopped on entry.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;

public class StartState extends BaseState {

	public StartState(ConnectionContext context) {
		super(context);
	}

	@Override
	public void handleKeepAliveTimer() {
		/* do nothing */
	}

	@Override
	public void handleTransaction() throws TimException {
		// The transaction is queued only when isRequestPending is true; otherwise it is rejected
		// through rejectRequest.
		if (getContext().isRequestPending()) {
			getContext().enqueueRequest();
		} else {
			getContext().rejectRequest();
		}
	}

	@Override
	public void handleKeepAliveTimeout() {
		/* do nothing */
	}

	@Override
	public void handleConnectFailed() throws SocketException {
		/* connect failed */
		if (getContext().isReconnectEnabled()) {
			if (getContext().isShuttingDown()) {
				getContext().stopResponseTimer();
				getContext().stopRetryTimer();
				getContext().setState(new ClosedState2(getContext()));
			} else {
				// prepareReconnect runs before the timers stop and startConnect runs, and a new
				// StartState is set so the next connect result is handled here again.
				getContext().prepareReconnect();
				getContext().stopResponseTimer();
				getContext().stopRetryTimer();
				getContext().startConnect();
				getContext().setState(new StartState(getContext()));
			}
		} else {
			getContext().stopResponseTimer();
			getContext().stopRetryTimer();
			getContext().setState(new ClosedState2(getContext()));
		}
	}

	@Override
	public void handleConnected() throws TimException {
		// startHandshake is called before HandshakeState4 is installed, so that state receives
		// events with the handshake already started.
		if (getContext().isHandshakeRequired()) {
			getContext().startHandshake();
			getContext().setState(new HandshakeState4(getContext()));
		} else {
			getContext().setState(new WaitingState2(getContext()));
		}
	}

	@Override
	public void handleNotificationKeepAlive() {
		/* do nothing */
	}
}
