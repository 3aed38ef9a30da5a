/*
 * Waits for work after a connection is established. On entry it updates the status, restarts
 * keep-alive when enabled, and starts a sync if a reconnect is pending. It then stays in place
 * unless some flag in the long list is set, in which case it sends the pending work and goes to
 * HandshakeState4. Balance and transaction requests always send the pending work and go to
 * HandshakeState4, and keep-alive events are ignored.
 */
package app.state2;

import app.connection.ConnectionContext;
import com.six.timapi.TimException;

import java.net.SocketException;

public class WaitingState2 extends BaseState {

    public WaitingState2(ConnectionContext context) {
        super(context);
    }

    @Override
    public void onEnter() throws TimException, SocketException {
        super.onEnter();
        getContext().updateStatus();
        if (getContext().isKeepAliveEnabled()) {
        	getContext().cancelKeepAliveTimer();
        	getContext().cancelTimeoutTimer();
        	getContext().startKeepAlive();
        }
        // This branch does not return. isReconnectPending is not in the list below, so a pending
        // reconnect on its own starts the sync and then leaves the state unchanged.
        if(getContext().isReconnectPending()) {
        	getContext().cancelTimeoutTimer();
        	getContext().cancelKeepAliveTimer();
        	getContext().startSync2();	
        }
        // nothing pending: stay in this state
        if (!getContext().isActivationPending() && !getContext().isReadPending()
                && !getContext().isBalanceRequested() && !getContext().isChannelPending()
                && !getContext().isCommitPending() && !getContext().isRollbackPending()
                && !getContext().isReceivePending() && !getContext().isRetryPending()
                && !getContext().isLoginPending() && !getContext().isLogoutPending()
                && !getContext().isSuspendPending() && !getContext().isSyncPending()
                && !getContext().isClosePending() && !getContext().isPollPending()
                && !getContext().isReconnectDelayPending() && !getContext().isResumePending()
                && !getContext().isSuspendRequested() && !getContext().isReceiptRequestPending()
                && !getContext().isClosingPending() && !getContext().isClosedPending()
                && !getContext().isIdleRequested() && !getContext().isWaitingPending()
                && !getContext().isFaultPending() && !getContext().isReadyPending()
                && !getContext().isDeactivationPending() && !getContext().hasPendingTimeout()
                && !getContext().isAuthRequired() && !getContext().isErrorPending()
                && !getContext().isWaitPending() && !getContext().isIdlePending()
                && !getContext().isConnectPending() && !getContext().isCounterRequestPending()
                && !getContext().isUpdatePending() && !getContext().isReconfigPending()
                && !getContext().isHardwareInfoPending() && !getContext().isSystemInfoPending()) {
        	// With every listed flag clear, the state stays WaitingState2 and nothing is sent.
        	return;
        }
        // A single set flag is enough. sendPending runs once for all pending work before
        // HandshakeState4 takes over.
        getContext().sendPending();
        getContext().setState(new HandshakeState4(getContext()));
    }
    
    @Override
    public void handleBalance() throws TimException {
        // Any handshake in progress is cancelled before the pending work is sent.
        getContext().cancelHandshake();
        getContext().sendPending();
        getContext().setState(new HandshakeState4(getContext()));
    }
    
    @Override
    public void handleTransaction() throws TimException {
        // The transaction is requested first, so it is part of the work that sendPending sends.
        getContext().requestTransaction();
        getContext().sendPending();
        getContext().setState(new HandshakeState4(getContext()));
    }
        
    @Override
    public void handleKeepAliveTimer() {
    	// do nothing
    }
    
    @Override
    public void handleKeepAliveTimeout() {
    	// do nothing
    }
    
    @Override
    public void handleNotificationKeepAlive() {
    	// do nothing
    }
}
