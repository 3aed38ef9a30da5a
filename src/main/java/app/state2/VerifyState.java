/*
 * Passes straight on when it is entered: a pending request is sent and ReadyState follows, while
 * having no pending request, or a failed send, leads to LoginState.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

public class VerifyState extends BaseState {

	public VerifyState(ConnectionContext context) {
		super(context);
	}
	
	@Override
	public void onEnter() throws TimException, SocketException {
		super.onEnter();
		
		if (getContext().hasPendingRequest()) {
			try {
				getContext().sendPendingRequest();
			} catch (Throwable e) {
				logger.log(Level.SEVERE, "Exception", e);
	              // unwind everything
	              getContext().setState(new LoginState(getContext()));
	              return;
			}
			
			// This line is reached only when sendPendingRequest returned normally, since the catch
			// block returns early.
			getContext().setState(new ReadyState(getContext()));
		} else {
			getContext().setState(new LoginState(getContext()));
		}
	}
}
