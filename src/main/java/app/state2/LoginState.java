/*
 * Dispatches a session on entry: after the keep-alive and dirty checks and prepare, the context's
 * request predicates are tested in a fixed order, and the first that holds runs its action and
 * picks the next state. If none holds, no transition happens and the context stays in this state.
 * A balance request resets the session into RetryState2, and a transaction connects at once.
 */
package app.state2;

import app.connection.ConnectionContext;

import com.six.timapi.TimException;

import java.net.SocketException;

/**
 * Concrete state class for the connection context.
 */
public class LoginState extends BaseState
{

	public LoginState(ConnectionContext context)
	{

		super(context);
	}

	@Override
	public void handleBalance() throws TimException
	{
		// loadProfile runs before clearSession, and the session then retries in RetryState2
		// whatever the current flags are.
		getContext().loadProfile();
		getContext().clearSession();
		getContext().setState(new RetryState2(getContext()));
	}

	@Override
	public void onEnter() throws TimException, SocketException
	{
		super.onEnter();
		// An expired keep-alive closes the socket and resets the connection here. Unlike
		// HandshakeState4, dispatch continues afterwards instead of leaving for RecoveringState.
		if(getContext().isKeepAliveExpired())
		{
			getContext().closeSocket();
			getContext().releaseResources();
			getContext().resetConnection();
		}
		getContext().prepare();
		// A dirty context (the line is down) only stops the keep-alive timers; dispatch still
		// continues below.
		if(getContext().isDirty())
		{
			getContext().releaseResources();
			getContext().cancelKeepAliveTimer();
		}
		// Checked again after prepare, so an expiry still reported at this point also closes and
		// resets the socket before dispatch.
		if(getContext().isKeepAliveExpired())
		{
			getContext().closeSocket();
			getContext().releaseResources();
			getContext().resetConnection();
		}
		// The else-if order sets the priority. For example, when both isAuthorizeDirect and
		// isAuthorizeReferenced hold, only sendAuthorizeDirect runs and the next state is
		// RetryState, never SendingState.
		if(getContext().isAuthorizeDirect())
		{
			getContext().sendAuthorizeDirect();
			getContext().setState(new RetryState(getContext()));
		}
		else if(getContext().isAuthorizeReferenced())
		{
			getContext().sendAuthorizeReferenced();
			getContext().setState(new SendingState(getContext()));
		}
		else if(getContext().isStreamRequested())
		{
			getContext().startStreaming();
			getContext().setState(new StreamingState(getContext()));
		}
		else if(getContext().isListenRequested())
		{
			getContext().startListening();
			getContext().setState(new ListenState(getContext()));
		}
		else if(getContext().isConnectRequested())
		{
			getContext().connectNow();
			getContext().setState(new ConnectingState2(getContext()));
		}
		else if(getContext().isRetryPending())
		{
			// A pending retry stops the keep-alive timers and clears the session before
			// RetryState2. The final catch-all branch reaches RetryState2 without stopping the
			// timers.
			getContext().releaseResources();
			getContext().cancelKeepAliveTimer();
			getContext().clearSession();
			getContext().setState(new RetryState2(getContext()));
		}
		else if(getContext().isVerifyRequested())
		{
			getContext().verify();
			getContext().setState(new ClosingState(getContext()));
		}
		else if(getContext().isCloseRequested())
		{
			getContext().closeNow();
			getContext().setState(new ClosedState(getContext()));
		}
		else if(getContext().isMenuRequested())
		{
			getContext().showMenu();
			getContext().setState(new IdleState(getContext()));
		}
		else if(getContext().isMenuOpen())
		{
			getContext().openMenu();
			getContext().setState(new MenuState(getContext()));
		}
		else if(getContext().isErrorState())
		{
			getContext().reportError();
			getContext().setState(new ErrorState(getContext()));
		}
		else if(getContext().isProbeRequested())
		{
			getContext().startProbe();
			getContext().setState(new ProbeState(getContext()));
		}
		else if(getContext().isCheckRequested())
		{
			getContext().runCheck();
			getContext().setState(new HandshakeState(getContext()));
		}
		else if(getContext().isAuthRequested())
		{
			getContext().authenticate();
			getContext().setState(new AuthState3(getContext()));
		}
		else if(getContext().isHandshakeRequested())
		{
			getContext().startHandshake();
			getContext().setState(new HandshakeState2(getContext()));
		}
		else if(getContext().isIdleRequested())
		{
			// This branch stops the keep-alive timers before goIdle. The next branch reaches
			// ConnectedState without stopping them.
			getContext().releaseResources();
			getContext().cancelKeepAliveTimer();
			getContext().goIdle();
			getContext().setState(new ConnectedState(getContext()));
		}
		else if(getContext().isSuspended() || getContext().isRecovering() || getContext().isBusy() || getContext().isWaiting())
		{
			getContext().goIdle();
			getContext().setState(new ConnectedState(getContext()));
		}
		else if(getContext().isConnecting() || getContext().isDisconnecting() || getContext().isIdleTimeout() || getContext().isDataPending() || getContext().isStale() || getContext().isPendingRead() || getContext().isKeepAliveRequired() || getContext().isPendingWrite() || getContext().isNotified() || getContext().isRetrying() || getContext().isClosing() || getContext().isCancelled() || getContext().isSynced() || getContext().isChecked() || getContext().isIdleRequested() || getContext().isPaused() || getContext().isSuspended() || getContext().isRecovering() || getContext().isBusy() || getContext().isWaiting())
		{
			// Any of these flags clears the session and retries in RetryState2. Flags that earlier
			// branches also test are taken by those branches first.
			getContext().clearSession();
			getContext().setState(new RetryState2(getContext()));
		}
	}

	@Override
	public void handleTransaction() throws TimException
	{
		// A transaction in this state skips dispatch: it connects immediately and moves to
		// ConnectingState2, as the isConnectRequested branch of onEnter does.
		getContext().connectNow();
		getContext().setState(new ConnectingState2(getContext()));
	}

}
