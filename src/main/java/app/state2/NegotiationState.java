/*
 * Chooses the next step on entry: with retry allowed, it starts a connection and goes to
 * StartState, and otherwise it goes to ClosedState2. It does not check whether retry is exhausted
 * and does not cancel timers.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;

public class NegotiationState extends BaseState {

	public NegotiationState(ConnectionContext context) {
		// no need to validate context, already done in base class
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		if (getContext().isRetryAllowed()) {
			getContext().startConnection();
			getContext().setState(new StartState(
					getContext()));
			return;
		}
		// This test is the exact opposite of the one above, so exactly one of the two transitions
		// happens.
		if (!getContext().isRetryAllowed()) {
			getContext().setState(new ClosedState2(
					getContext()));
		}
	}
}
