package app.state2;

import app.connection.ConnectionContext;

import java.net.SocketException;
import java.util.logging.Level;
import com.six.timapi.TimException;

public class CheckState extends BaseState {

	public CheckState(ConnectionContext context) {
		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();

		if (getContext().hasQueuedRequest()) {
			// A failed send is logged and leads back to ActiveState2; the return keeps ActiveState
			// from also being set.
			try {
				getContext().sendQueuedRequest();
			} catch (Throwable e) {
				logger.log(Level.SEVERE, "Exception", e);
	              // unwind everything
	              getContext().setState(new ActiveState2(getContext()));
	              return;
			}

			getContext().setState(new ActiveState(getContext()));
		} else {
			
			// No queued request, so nothing to send: back to the activated idle state.
			getContext().setState(new ActiveState2(getContext()));
		}
	}

}
