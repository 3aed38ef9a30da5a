/*
 * Decides on entry what to do next from the context's pending flags. It first refreshes status
 * and, with keep-alive on, restarts the keep-alive cycle. It then tests the flags in a fixed
 * order; the first flag that is set starts its matching action, switches state and returns, so
 * later flags are not looked at. If none of those branches fires, a final guard moves to
 * ActiveState when any flag in a second group is set, and otherwise leaves this state in place.
 * handleBalance and handleTransaction act directly without consulting any flags.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;

public class ActiveState2 extends BaseState {

    public ActiveState2(ConnectionContext context) {
        super(context);
    }

    @Override
    public void onEnter() throws TimException, SocketException {
        // BaseState.onEnter does nothing, so this call only keeps the chain intact for any
        // behaviour added to the base class later.
        super.onEnter();
        getContext().updateStatus();
        // Both timers are cancelled before startKeepAlive, so the new keep-alive cycle does not
        // run next to an older timer.
        if (getContext().isKeepAliveEnabled()) {
        	getContext().cancelKeepAliveTimer();
			getContext().cancelTimeoutTimer();
			getContext().startKeepAlive();
		}
        // The order of these checks is the priority order. For example, if both the suspend and
        // read flags are set, only the suspend branch runs and the read stays pending for a later
        // state.
        if (getContext().isSuspendPending()) {        	
			getContext().cancelTimeoutTimer();
			getContext().cancelKeepAliveTimer();
			getContext().suspendSession();
			getContext().setState(new SuspendedState(getContext()));
			// Returning straight after setState matters: the new state is already current, so no
			// further flag in this method may act on the context.
			return;
		}
        // A pending retry drops both timers before the transaction is retried, and then hands over
        // to AuthState4.
        if (getContext().isRetryPending()) {
        	getContext().cancelTimeoutTimer();
			getContext().cancelKeepAliveTimer();
			getContext().retryPendingTransaction();
			getContext().setState(new AuthState4(getContext()));
			return;
		}
        if (getContext().isReadPending()) {        	
        	getContext().startRead();
			getContext().setState(new ReadState(getContext()));
			return;
		}
        if (getContext().isBalanceRequested()) {
        	getContext().refreshBalance();
			getContext().setState(new ReadState(getContext()));
			return;
		}
        // The queue is prepared and then processed only after the suspend, retry, read and balance
        // branches have all passed without switching, and before the channel check. Keep-alive is
        // tested again here on its own, apart from the restart block above.
        if(getContext().isKeepAliveEnabled()) {
        	getContext().prepareQueue();
        	getContext().processQueue();
        }
        if (getContext().isChannelPending()) {                     	
        	getContext().openChannel();
			getContext().setState(new ChannelState(getContext()));
			return;
		}        
        if (getContext().isReceivePending()) {        	
        	getContext().startReceiving();
			getContext().setState(new ReceivingState(getContext()));
			return;
		}
        if (getContext().isLoginPending()) {
        	getContext().startLogin();
			getContext().setState(new LoggedInState(getContext()));
			return;
		}
        if (getContext().isReconnectPending()) {
        	getContext().startReconnect();
			getContext().setState(new ReconnectState(getContext()));
			return;
		}
        if (getContext().isSyncPending()) {        	
        	getContext().startSyncing();
			getContext().setState(new SyncState(getContext()));
			return;
		}
        if (getContext().isClosePending()) {        	
        	getContext().startClose();
			getContext().setState(new CloseState(getContext()));
			return;
		}
        // A pending reconnect delay is started here and leads to WriteState.
        if (getContext().isReconnectDelayPending()) {        	
        	getContext().startReconnectDelay();
			getContext().setState(new WriteState(getContext()));
			return;
		}
        if (getContext().isPollPending()) {        	  
        	getContext().startPolling();
			getContext().setState(new PollState(getContext()));
			return;
		}
        if (getContext().isResumePending()) {        	
        	getContext().resumeSession();
			getContext().setState(new ResumeState(getContext()));
			return;
		}
        // isSuspendRequested is a different flag from isSuspendPending above. It suspends the
        // transport and goes to SuspendState instead of SuspendedState.
        if (getContext().isSuspendRequested()) {
        	getContext().suspendTransport();
			getContext().setState(new SuspendState(getContext()));			
			return;
		}
        if (getContext().isClosingPending()) {   
        	getContext().startClosing();
			getContext().setState(new ClosingState(getContext()));
			return;
		}
        if (getContext().isClosedPending()) {   
        	getContext().markClosed();
			getContext().setState(new ClosedState(getContext()));
			return;
		}
        if (getContext().isIdleRequested()) {        	
        	getContext().stopIdleTimer();
			getContext().setState(new IdleState(getContext()));			
			return;
		}
        if (getContext().isWaitingPending()) {        	
        	getContext().startWaiting();
			getContext().setState(new WaitingState(getContext()));
			return;
		}
        if (getContext().isFaultPending()) {        	
        	getContext().reportFault();
			getContext().setState(new ErrorState(getContext()));
			return;
		}
        if (getContext().isReadyPending()) {        	
			getContext().markReady();
			getContext().setState(new ReadyState(getContext()));
			return;
		}
        // any of these pending operations requires activation first
        if (!getContext().isActivationPending() && !getContext().isCommitPending()
                && !getContext().isRollbackPending() && !getContext().isLogoutPending()
                && !getContext().isReceiptRequestPending() && !getContext().isDeactivationPending()
                && !getContext().isCounterRequestPending() && !getContext().isUpdatePending()
                && !getContext().isReconfigPending() && !getContext().isHardwareInfoPending()
                && !getContext().isSystemInfoPending() && !getContext().hasPendingTimeout()
                && !getContext().isAuthRequired() && !getContext().isErrorPending()
                && !getContext().isWaitPending() && !getContext().isIdlePending()
                && !getContext().isConnectPending()) {
        	// No listed operation is pending, so the state stays ActiveState2 and no transition
        	// takes place.
        	return;
        }
        // At least one operation in the guard is pending. The context is marked active before
        // ActiveState takes over.
        getContext().markActive();
        getContext().setState(new ActiveState(getContext()));
	}

    @Override
    public void handleBalance() throws TimException {
        // A balance request here refreshes the balance and moves to ReadState, whatever flags are
        // set.
        getContext().refreshBalance();
        getContext().setState(new ReadState(getContext()));
    }

    @Override
    public void handleTransaction() throws TimException {
        // requestTransaction runs before markActive, and then the state becomes ActiveState.
        getContext().requestTransaction();        
        getContext().markActive();
        getContext().setState(new ActiveState(getContext()));
    }

}
