/*
 * Chooses the connection path on entry: an expired keep-alive resets the socket and goes to
 * RecoveringState, a secure context starts TLS toward SuspendedState, and any other context
 * connects in plain mode toward IdleState3. A failure in either connect is logged and leads to
 * RecoveringState.
 */
package app.state2;

import app.connection.ConnectionContext;

import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

/**
 * Concrete state class for the connection context.
 */
public class HandshakeState4 extends BaseState
{

	public HandshakeState4(ConnectionContext context)
	{

		super(context);
	}

	@Override
	public void onEnter() throws TimException, SocketException
	{
		super.onEnter();
		if(getContext().isKeepAliveExpired())
		{
			getContext().closeSocket();
			getContext().releaseResources();
			getContext().resetConnection();
			getContext().setState(new RecoveringState(getContext()));
		}
		else if(getContext().isSecure())
		{
			try
			{
				getContext().startTls();
			}
			catch (Throwable e)
			{
				logger.log(Level.SEVERE, "Exception", e);
				getContext().setState(new RecoveringState(getContext()));
				// Returning here keeps the SuspendedState transition below from replacing
				// RecoveringState.
				return;
			}
			getContext().setState(new SuspendedState(getContext()));
		}
		else
		{
			try
			{
				getContext().connectPlain();
			}
			catch (Throwable e)
			{
				logger.log(Level.SEVERE, "Exception", e);
				getContext().setState(new RecoveringState(getContext()));
				return;
			}
			getContext().setState(new IdleState3(getContext()));
		}
	}

}
