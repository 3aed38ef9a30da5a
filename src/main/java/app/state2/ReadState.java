package app.state2;

import app.connection.ConnectionContext;

import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

/**
 * Concrete state class for the connection context.
 */
public class ReadState extends BaseState
{

	public ReadState(ConnectionContext context)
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
		// read runs on a response request, and then control passes to CheckState.
		getContext().read();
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
		// The transaction is aborted first, then resources and the socket are released and buffers
		// cleared.
		getContext().abortTransaction();
		getContext().releaseResources();
		getContext().closeSocket();
		getContext().clearBuffers();
		getContext().setState(new ClosedState2(getContext()));
	}

	@Override
	public void handleResponseError()
	{
		// Error and busy responses share these steps: release, close, resend, then CheckState.
		getContext().releaseResources();
		getContext().closeSocket();
		getContext().sendRequest();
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
		// Entry always drops resources and the socket, so this state starts without an open
		// connection.
		getContext().releaseResources();
		getContext().closeSocket();
	}

	@Override
	public void handleKeepAliveTimeout()
	{
		// Success and failure both target ClosedState2; the catch only adds logging.
		try
		{
			getContext().releaseResources();
			getContext().closeSocket();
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
		getContext().closeSocket();
		getContext().setState(new FailedState(getContext()));
	}

	@Override
	public void handleTransaction() throws TimException
	{
		getContext().requestBalance();
	}

	@Override
	public void handleResponseBusy()
	{
		getContext().releaseResources();
		getContext().closeSocket();
		getContext().sendRequest();
		getContext().setState(new CheckState(getContext()));
	}

}
