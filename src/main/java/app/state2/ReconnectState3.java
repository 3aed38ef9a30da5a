/*
 * Reconnect state whose timeout, response-request, error and busy handlers split on isReady. When
 * ready, the cleanup steps run inside a try: success closes the line into ClosedState2, and any
 * throwable is logged and leads to RecoveringState. When not ready, the steps run without a catch,
 * so exceptions reach the caller, and the state moves to ActiveState2, or to RecoveringState for a
 * response request. Disconnect and keep-alive timeouts close the line whatever isReady says.
 */
package app.state2;

import app.connection.ConnectionContext;

import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

/**
 * Concrete state class for the connection context.
 */
public class ReconnectState3 extends BaseState
{

	public ReconnectState3(ConnectionContext context)
	{

		super(context);
	}

	@Override
	public void handleTimeout()
	{
		if(getContext().isReady())
		{
			try
			{
				getContext().releaseResources();
				getContext().cancelKeepAliveTimer();
				getContext().sendDisconnect();
				// clearBuffers comes last, so it is skipped when sendDisconnect throws and the
				// failure path is taken.
				getContext().clearBuffers();
			}
			catch (Throwable e)
			{
				logger.log(Level.SEVERE, "Exception", e);
				getContext().setState(new RecoveringState(getContext()));
				// The return keeps the ClosedState2 transition below from replacing RecoveringState
				// after a failure.
				return;
			}
			getContext().setState(new ClosedState2(getContext()));
		}
		else
		{
			getContext().releaseResources();
			getContext().cancelKeepAliveTimer();
			getContext().sendDisconnect();
			// When not ready, the disconnect is sent without clearing buffers, and the next state
			// is ActiveState2 rather than ClosedState2.
			getContext().setState(new ActiveState2(getContext()));
		}
	}

	@Override
	public void handleResponseRequest()
	{
		if(getContext().isReady())
		{
			try
			{
				getContext().flushOutput();
				getContext().clearBuffers();
			}
			catch (Throwable e)
			{
				logger.log(Level.SEVERE, "Exception", e);
				getContext().setState(new RecoveringState(getContext()));
				return;
			}
			getContext().setState(new ClosedState2(getContext()));
		}
		else
		{
			// Without the ready flag, only the output is flushed; the buffers are not cleared and
			// the next state is RecoveringState, not ClosedState2.
			getContext().flushOutput();
			getContext().setState(new RecoveringState(getContext()));
		}
	}

	@Override
	public void handleBalance() throws TimException
	{
		getContext().requestBalance();
	}

	@Override
	public void disconnect()
	{
		// Disconnect ignores isReady and aborts the transaction before the timers stop and the
		// buffers clear.
		getContext().abortTransaction();
		getContext().releaseResources();
		getContext().cancelKeepAliveTimer();
		getContext().clearBuffers();
		getContext().setState(new ClosedState2(getContext()));
	}

	@Override
	public void handleResponseError()
	{
		if(getContext().isReady())
		{
			try
			{
				getContext().releaseResources();
				getContext().cancelKeepAliveTimer();
				getContext().failCurrentRequest();
				getContext().clearBuffers();
			}
			catch (Throwable e)
			{
				logger.log(Level.SEVERE, "Exception", e);
				getContext().setState(new RecoveringState(getContext()));
				return;
			}
			getContext().setState(new ClosedState2(getContext()));
		}
		else
		{
			getContext().releaseResources();
			getContext().cancelKeepAliveTimer();
			getContext().failCurrentRequest();
			getContext().setState(new ActiveState2(getContext()));
		}
	}

	@Override
	public void handleConnected()
	{
	}

	@Override
	public void onEnter() throws TimException, SocketException
	{
		super.onEnter();
		// An expired keep-alive resets the connection and moves to RecoveringState. Otherwise,
		// when a keep-alive is required, the timers are only stopped and the state stays
		// ReconnectState3; with neither flag, entry does nothing more.
		if(getContext().isKeepAliveExpired())
		{
			getContext().closeSocket();
			getContext().releaseResources();
			getContext().resetConnection();
			getContext().setState(new RecoveringState(getContext()));
		}
		else if(getContext().isKeepAliveRequired())
		{
			getContext().releaseResources();
			getContext().cancelKeepAliveTimer();
		}
	}

	@Override
	public void handleKeepAliveTimeout()
	{
		try
		{
			getContext().releaseResources();
			getContext().cancelKeepAliveTimer();
			getContext().cancelTimers();
			getContext().clearBuffers();
			getContext().setState(new ClosedState2(getContext()));
		}
		catch (Throwable e)
		{
			logger.log(Level.SEVERE, "Exception", e);
			// The failure path lands in ClosedState2 just as success does, so a keep-alive timeout
			// leaves this state either way.
			getContext().setState(new ClosedState2(getContext()));
		}
	}

	@Override
	public void handleConnectFailed()
	{
		getContext().releaseResources();
		getContext().cancelKeepAliveTimer();
		getContext().setState(new FailedState(getContext()));
	}

	@Override
	public void handleTransaction() throws TimException
	{
		getContext().requestTransaction();
	}

	@Override
	public void handleResponseBusy()
	{
		// Busy is handled exactly like an error response, including the ready split.
		if(getContext().isReady())
		{
			try
			{
				getContext().releaseResources();
				getContext().cancelKeepAliveTimer();
				getContext().failCurrentRequest();
				getContext().clearBuffers();
			}
			catch (Throwable e)
			{
				logger.log(Level.SEVERE, "Exception", e);
				getContext().setState(new RecoveringState(getContext()));
				return;
			}
			getContext().setState(new ClosedState2(getContext()));
		}
		else
		{
			getContext().releaseResources();
			getContext().cancelKeepAliveTimer();
			getContext().failCurrentRequest();
			getContext().setState(new ActiveState2(getContext()));
		}
	}

}
