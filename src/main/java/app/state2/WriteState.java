package app.state2;

import app.connection.ConnectionContext;

import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

/**
 * Concrete state class for the connection context.
 */
public class WriteState extends BaseState
{

	public WriteState(ConnectionContext context)
	{

		super(context);
	}

	@Override
	public void handleTimeout()
	{
		getContext().sendDisconnect();
		getContext().setState(new CheckState(getContext()));
	}

	@Override
	public void handleResponseRequest()
	{
		// write runs on a response request, and then control passes to CheckState.
		getContext().write();
		getContext().setState(new CheckState(getContext()));
	}

	@Override
	public void handleBalance() throws TimException
	{
		getContext().requestBalance();
	}

	@Override
	public void disconnect()
	{
		// The transaction is aborted first, then the keep-alive timers stop and the line is closed
		// (clearBuffers).
		getContext().abortTransaction();
		getContext().releaseResources();
		getContext().cancelKeepAliveTimer();
		getContext().clearBuffers();
		getContext().setState(new ClosedState2(getContext()));
	}

	@Override
	public void handleResponseError()
	{
		// Error and busy responses share these steps: stop the keep-alive timers, fail the request,
		// then CheckState.
		getContext().releaseResources();
		getContext().cancelKeepAliveTimer();
		getContext().failCurrentRequest();
		getContext().setState(new CheckState(getContext()));
	}

	@Override
	public void handleConnected()
	{
	}

	@Override
	public void onEnter() throws TimException, SocketException
	{
		super.onEnter();
		// Entry stops the keep-alive timers while the answer is awaited.
		getContext().releaseResources();
		getContext().cancelKeepAliveTimer();
	}

	@Override
	public void handleKeepAliveTimeout()
	{
		// Success and failure both target ClosedState2; the catch only adds logging.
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
			getContext().setState(new ClosedState2(getContext()));
		}
	}

	@Override
	public void handleConnectFailed()
	{
		// A failed connect leads to FailedState without clearing buffers.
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
		getContext().releaseResources();
		getContext().cancelKeepAliveTimer();
		getContext().failCurrentRequest();
		getContext().setState(new CheckState(getContext()));
	}

}
