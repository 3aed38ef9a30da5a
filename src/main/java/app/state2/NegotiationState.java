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
		// Exactly one transition happens, as long as isRetryAllowed gives the same answer on both
		// calls.
		if (((ConnectionContext) getContext()).isRetryAllowed()) {
			((ConnectionContext) getContext()).startConnection();
			((ConnectionContext) getContext()).setState(new StartState(
					(ConnectionContext) getContext()));
			return;
		}
		if (!((ConnectionContext) getContext()).isRetryAllowed()) {
			((ConnectionContext) getContext()).setState(new ClosedState2(
					(ConnectionContext) getContext()));
		}
	}
}
