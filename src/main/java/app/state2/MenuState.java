package app.state2;

import app.connection.ConnectionContext;

import com.six.timapi.TimException;

import java.net.SocketException;
import java.util.logging.Level;

/**
 * Concrete state class for the connection context.
 */
public class MenuState extends BaseState
{

	public MenuState(ConnectionContext context)
	{

		super(context);
	}

	@Override
	public void handleTimeout()
	{
		// Timeouts, menu selection, errors and busy responses all lead to MenuCheckState rather
		// than CheckState.
		getContext().sendDisconnect();
		getContext().setState(new MenuCheckState(getContext()));
	}

	@Override
	public void handleResponseRequest()
	{
		// selectMenu runs on a response request before moving to MenuCheckState.
		getContext().selectMenu();
		getContext().setState(new MenuCheckState(getContext()));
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
		getContext().releaseResources();
		getContext().closeSocket();
		getContext().sendRequest();
		getContext().setState(new MenuCheckState(getContext()));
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
		getContext().setState(new MenuCheckState(getContext()));
	}

}
