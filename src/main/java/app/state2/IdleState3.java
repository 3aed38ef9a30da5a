/*
 * Idle connection state: the keep-alive is scheduled on entry, and keep-alive timeouts, timer
 * ticks, notifications and connect events are ignored. A response request opens a TLS channel,
 * timeouts and disconnects close the line, errors and failed connects stop the timers and leave,
 * and busy responses matter only when the link is down.
 */
package app.state2;

import app.connection.ConnectionContext;

import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

/**
 * Concrete state class for the connection context.
 */
public class IdleState3 extends BaseState
{

	public IdleState3(ConnectionContext context)
	{

		super(context);
	}

	@Override
	public void handleTimeout()
	{
		getContext().releaseResources();
		getContext().cancelKeepAliveTimer();
		getContext().cancelTimers();
		getContext().clearBuffers();
		getContext().setState(new ClosedState2(getContext()));
	}

	@Override
	public void handleResponseRequest()
	{
		try
		{
			getContext().prepareChannel();
			// startTls runs only after prepareChannel returns. A throwable from either leaves
			// SuspendedState unset and leads to RecoveringState instead.
			getContext().startTls();
			getContext().setState(new SuspendedState(getContext()));
		}
		catch (Throwable e)
		{
			logger.log(Level.SEVERE, "Exception", e);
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
		getContext().abortTransaction();
		getContext().releaseResources();
		getContext().cancelKeepAliveTimer();
		getContext().clearBuffers();
		getContext().setState(new ClosedState2(getContext()));
	}

	@Override
	public void handleResponseError()
	{
		getContext().releaseResources();
		getContext().cancelKeepAliveTimer();
		getContext().failCurrentRequest();
		getContext().setState(new RecoveringState(getContext()));
	}

	@Override
	public void handleConnected()
	{
	}

	@Override
	public void onEnter() throws TimException, SocketException
	{
		super.onEnter();
		getContext().scheduleKeepAlive();
	}

	@Override
	public void handleKeepAliveTimeout()
	{
	}

	@Override
	public void handleTrxStateBecameIdle() throws TimException
	{
		// With the link down nothing happens. With it up, the plain connect runs and the
		// keep-alive is scheduled again; a TimException from connectPlain skips the rescheduling
		// and reaches the caller.
		if(getContext().isLinkUp())
		{
			getContext().connectPlain();
			getContext().scheduleKeepAlive();
		}
	}

	@Override
	public void handleNotificationKeepAlive()
	{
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
	public void handleKeepAliveTimer()
	{
	}

	@Override
	public void handleResponseBusy()
	{
		// While the link is up, a busy response is ignored and the state stays IdleState3.
		if(!getContext().isLinkUp())
		{
			getContext().failCurrentRequest();
			getContext().setState(new RecoveringState(getContext()));
		}
	}

}
