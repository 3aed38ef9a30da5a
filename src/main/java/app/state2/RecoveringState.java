/*
 * Decides on entry where to go. If the connection should close, it cancels the timers and closes
 * the socket, then goes to ClosedState2. Otherwise it cancels the timers and goes to
 * WaitingState2.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class RecoveringState extends BaseState {

	public RecoveringState(ConnectionContext context) {
		super(context);
	}

	@Override
    public void onEnter() throws TimException, SocketException {
		super.onEnter();
		if (getContext().shouldCloseConnection()) {
			// ClosedState2 is reached whether or not the teardown throws; a failure is only
			// logged.
			try {
				getContext().cancelTimeoutTimer();
				getContext().cancelKeepAliveTimer();
				getContext().closeSocket();
			} catch (Throwable e) {
				logger.log(Level.SEVERE, "Exception", e);
				getContext().setState(new ClosedState2(getContext()));
				return;
			}
			getContext().setState(new ClosedState2(getContext()));
			return;
		}
		// This call is outside the try block, so an exception from it leaves onEnter without
		// switching state.
		getContext().cancelKeepAliveTimer();
		try {
			getContext().cancelTimeoutTimer();
		} catch (Throwable e) {
			// A failure while cancelling the timeout timer sends the connection to FailedState
			// instead of WaitingState2.
			logger.log(Level.SEVERE, "Exception", e);
			getContext().setState(new FailedState(getContext()));
			return;
		}
		getContext().setState(new WaitingState2(getContext()));
    }
}
