/*
 * Holds the current ConnectionState of a connection state machine and hands each incoming event to
 * it through a fire method, while subclasses supply the terminal and the large set of actions and
 * boolean checks that the states call back into. Control runs from a caller into a fire method,
 * then to the matching handler of the current state, and from there back into the abstract
 * operations of this same context, which may in turn call setState. start() has to run first: it
 * clears the stored state and enters NegotiationState, so no onExit runs on whatever was there
 * before. Every state change passes through setState, which calls onExit on the old state, stores
 * the new one and calls its onEnter, and falls back to a fresh FailedState when any of these steps
 * throws. The current state and the logger are the only fields the methods share, and none of the
 * methods synchronizes on them.
 */
package app.connection;

import app.state2.FailedState;
import app.state2.NegotiationState;

import com.six.timapi.TimException;

import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.config.Terminal;

import app.model.ErrorCode;

/**
 * Kontext der Verbindungs-Zustandsmaschine; leitet Ereignisse an den aktuellen Zustand weiter.
 */
public abstract class ConnectionContext {

    /**
     * Passed as the source class to every logger.entering and logger.exiting call in this class;
     * being public and static, other code can log under the same name.
     */
    public static final String CLASS_NAME = "E5.a";

    /**
     * Null until start() runs; only setState and start assign it. Every fire method dereferences
     * it without a check, so start() has to come before the first event.
     */
    private ConnectionState state;
    /**
     * Starts as null and is never assigned here, so a subclass has to set a Logger before any fire
     * method, setState or start runs, because each of them calls it without a null check.
     */
    protected Logger logger = null;

    // -------------------------------------------------------------------------
    // Operationen
    // -------------------------------------------------------------------------

    /** Liefert das Terminal. */
    public abstract Terminal getTerminal();

    /*
     * The actions and checks that the states call. Each state names them after its own step, so
     * several names often stand for one action; TerminalSession implements them.
     */

    // Connection. Only starting a connection may throw, and only a SocketException.

    public abstract void startConnection() throws SocketException;
    /**
     * Like startConnection, this declares SocketException. If the calling state does not catch it,
     * it reaches the fire method, which logs it and switches to FailedState.
     */
    public abstract void startConnect() throws SocketException;
    public abstract void prepareReconnect();
    public abstract void cancelRetry();
    public abstract void closeSocket();
    public abstract void closeConnection();
    public abstract void shutdownConnection();
    public abstract void clearBuffers();
    public abstract void resetTransport();
    public abstract void closeNow();
    public abstract void resetConnection();
    public abstract void resetState();

    // Keep-alive and response timers.

    public abstract void startKeepAlive();
    public abstract void scheduleKeepAlive();
    public abstract void cancelKeepAliveTimer();
    public abstract void cancelResponseTimer();
    public abstract void stopRetryTimer();
    public abstract void cancelTimeoutTimer();
    public abstract void cancelRequestTimer();
    public abstract void stopResponseTimer();
    public abstract void releaseResources();
    public abstract void cancelTimers();
    public abstract void sendKeepAlive();
    public abstract void updateSuspension();

    // Requests asked for through the API. A request that a state refuses throws REQUEST_PENDING or TALTEZA_WRONG_STATE, the two codes that the fire methods pass on.

    public abstract void requestTransaction();
    public abstract void cancelHandshake();
    public abstract void loadProfile();
    public abstract void enqueueRequest();
    public abstract void requestBalance();
    public abstract void sendRequest();
    public abstract void connectNow();
    public abstract void sendPending();
    public abstract void prepareQueue();
    public abstract void prepareStartup();
    public abstract void startSync2();
    /**
     * In this group only these two declare TimException. Any other method here can make a handler
     * fail only through an unchecked exception.
     */
    public abstract void rejectRequest() throws TimException;
    public abstract void abortConnection() throws TimException;

    // Sending. A request that cannot be sent fails the request the API waits for.

    public abstract void connectPlain();
    public abstract void startTls();
    public abstract void refreshBalance();
    public abstract void resendRequest();
    public abstract void markActive();
    public abstract void startHandshake();
    public abstract void suspendSession();
    public abstract void retryPendingTransaction();
    public abstract void startRead();
    public abstract void sendQueuedRequest();
    public abstract void sendPendingRequest();
    public abstract void startSession();
    public abstract void continueRequest();
    public abstract void clearSession();
    public abstract void startReconnect();
    public abstract void goIdle();
    public abstract void openChannel();
    public abstract void startReceiving();
    public abstract void startLogin();
    public abstract void startSyncing();
    public abstract void startClose();
    public abstract void startReconnectDelay();
    public abstract void startPolling();
    public abstract void resumeSession();
    public abstract void suspendTransport();
    public abstract void startClosing();
    public abstract void markClosed();
    public abstract void stopIdleTimer();
    public abstract void startWaiting();
    public abstract void reportFault();
    public abstract void markReady();
    public abstract void reportError();
    public abstract void startWait();
    public abstract void enterIdle();
    public abstract void startConnecting();
    public abstract void sendAuthorizeDirect();
    public abstract void sendAuthorizeReferenced();
    public abstract void startStreaming();
    public abstract void startListening();
    public abstract void verify();
    public abstract void showMenu();
    public abstract void openMenu();
    public abstract void startProbe();
    public abstract void runCheck();
    public abstract void authenticate();

    // Responses.

    public abstract void processActiveResponse();
    public abstract void processAuthResponse();
    public abstract void processCloseResponse();
    public abstract void processClosedResponse();
    public abstract void processClosingResponse();
    public abstract void processConnectedResponse();
    public abstract void processConnectingResponse();
    public abstract void processErrorResponse();
    public abstract void processHandshakeResponse();
    public abstract void processIdleResponse();
    public abstract void processLoggedInResponse();
    public abstract void processPollResponse();
    public abstract void processProbeResponse();
    public abstract void processReadyResponse();
    public abstract void processReceivingResponse();
    public abstract void processReconnectResponse();
    public abstract void processResumeResponse();
    public abstract void processRetryResponse();
    public abstract void processSendingResponse();
    public abstract void processStreamingResponse();
    public abstract void processSuspendResponse();
    public abstract void processSyncResponse();
    public abstract void processWaitResponse();
    public abstract void processWaitingResponse();
    public abstract void read();
    public abstract void write();
    public abstract void syncData();
    public abstract void selectMenu();
    public abstract void closeChannel();
    public abstract void prepareChannel();
    public abstract void beginTransaction();
    public abstract void prepareTransaction();
    public abstract void completeResponse();
    public abstract void finishReconnect();
    public abstract void completeTransaction();
    public abstract void completeRequest();
    public abstract void processQueue();
    public abstract void flushOutput();

    // Failures of the request in progress.

    public abstract void failCurrentRequest();
    public abstract void notifyResponseFailed();
    public abstract void resetSession();
    public abstract void notifyTimeout();
    public abstract void handleResponseTimeout();
    public abstract void sendDisconnect();
    public abstract void startRetryTimer();
    public abstract void notifyKeepAliveTimeout();
    public abstract void notifyDisconnected();
    public abstract void notifyDisconnect();
    public abstract void abortTransaction();
    public abstract void cancelPendingRequests();

    // Notifications and status.

    public abstract void updateStatus();
    public abstract void prepare();
    public abstract void applyStatusChange();
    public abstract void applyLicenseChange();
    public abstract void processVasInfo();

    // Requests waiting to be sent.

    public abstract boolean isAuthRequired();
    public abstract boolean isBalanceRequested();
    public abstract boolean isActivationPending();
    public abstract boolean isLoginPending();
    public abstract boolean isLogoutPending();
    public abstract boolean isDeactivationPending();
    public abstract boolean isCommitPending();
    public abstract boolean isRollbackPending();
    public abstract boolean isReceiptRequestPending();
    public abstract boolean isCounterRequestPending();
    public abstract boolean isUpdatePending();
    public abstract boolean isReconfigPending();
    public abstract boolean isHardwareInfoPending();
    public abstract boolean isSystemInfoPending();
    public abstract boolean isReadPending();
    public abstract boolean isChannelPending();
    public abstract boolean isReceivePending();
    public abstract boolean isSuspendPending();
    public abstract boolean isSyncPending();
    public abstract boolean isClosePending();
    public abstract boolean isPollPending();
    public abstract boolean isReconnectDelayPending();
    public abstract boolean isResumePending();
    public abstract boolean isSuspendRequested();
    public abstract boolean isClosingPending();
    public abstract boolean isClosedPending();
    public abstract boolean isIdleRequested();
    public abstract boolean isWaitingPending();
    public abstract boolean isFaultPending();
    public abstract boolean isReadyPending();
    public abstract boolean hasPendingTimeout();
    public abstract boolean isErrorPending();
    public abstract boolean isWaitPending();
    public abstract boolean isIdlePending();
    public abstract boolean isConnectPending();
    public abstract boolean isAuthorizeDirect();
    public abstract boolean isAuthorizeReferenced();
    public abstract boolean isStreamRequested();
    public abstract boolean isListenRequested();
    public abstract boolean isVerifyRequested();
    public abstract boolean isMenuRequested();
    public abstract boolean isMenuOpen();
    public abstract boolean isErrorState();
    public abstract boolean isProbeRequested();
    public abstract boolean isCheckRequested();
    public abstract boolean isAuthRequested();
    public abstract boolean isHandshakeRequested();
    public abstract boolean isWaitRequested();
    public abstract boolean isConnectRequested();
    public abstract boolean hasPendingRequest();
    public abstract boolean hasQueuedRequest();
    public abstract boolean shouldContinue();
    public abstract boolean isRequestPending();
    public abstract boolean isRequestCompleted();
    public abstract boolean isRetryPending();
    public abstract boolean isDisposed();
    public abstract boolean isLinkUp();

    // The connection and the session.

    public abstract boolean isConnected();
    public abstract boolean isReady();
    public abstract boolean canRecover();
    public abstract boolean isLoggedIn();
    public abstract boolean isSecure();
    public abstract boolean isActivated();
    public abstract boolean isHandshakeRequired();
    public abstract boolean isRetryAllowed();
    public abstract boolean isRetryExhausted();
    public abstract boolean isReconnectEnabled();
    public abstract boolean isReconnectPending();
    public abstract boolean isReconnectAllowed();
    public abstract boolean isShuttingDown();
    public abstract boolean isCloseRequested();
    public abstract boolean isStopPending();
    public abstract boolean isDisconnecting();
    public abstract boolean isCancelled();
    public abstract boolean shouldCloseConnection();
    public abstract boolean isKeepAliveEnabled();
    public abstract boolean isKeepAliveRequired();
    public abstract boolean isKeepAliveExpired();
    public abstract boolean isDirty();
    public abstract boolean canResend();
    public abstract boolean isBusy();
    public abstract boolean isSuspended();
    public abstract boolean isRecovering();
    public abstract boolean isWaiting();
    public abstract boolean isConnecting();
    public abstract boolean isIdleTimeout();
    public abstract boolean isDataPending();
    public abstract boolean isStale();
    public abstract boolean isPendingRead();
    public abstract boolean isPendingWrite();
    public abstract boolean isNotified();
    public abstract boolean isRetrying();
    public abstract boolean isClosing();
    public abstract boolean isSynced();
    public abstract boolean isChecked();
    public abstract boolean isPaused();

    // -------------------------------------------------------------------------
    // Ereignisse
    // -------------------------------------------------------------------------

    /**
     * Loest ein Event vom Typ Balance aus.
     *
     * @throws TimException
     */
    public void fireEventBalance() throws TimException {
        // Rule shared by all fire methods. A TimException for which b() is REQUEST_PENDING or
        // TALTEZA_WRONG_STATE goes back to the caller, and the context leaves the state as the
        // handler left it. Any other exception or error is logged and replaced by a switch to a
        // fresh FailedState. The call then returns normally.
        logger.entering(CLASS_NAME, "eventBalance");

        // The handler runs on whatever state is stored at call time. If it calls setState before
        // it throws, the catch blocks below log and replace that newer state, not the one that
        // received the event.
        try {
            this.state.handleBalance();
        } catch (final TimException ex) {
            // Codes are compared by reference with ==, so a TimException whose getErrorCode()
            // returns null matches neither and takes the FailedState path.
            if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                // Rethrowing skips the exiting call, so a passed-on refusal leaves only the
                // entering record in the log.
                throw ex;
            } else {
                logger.log(Level.SEVERE, "Sending event eventBalance failed on state " + this.state.getClass().getName() + " with no Fail-State set", ex);
                // Each failure builds a new FailedState bound to this context. setState then runs
                // onExit on the state that is current at this point.
                this.setState(new FailedState(this));
                // Returning here also skips logger.exiting, so the log shows an entering record
                // without an exiting one whenever the event ended in FailedState.
                return;
            }
        } catch (final Throwable th) {
            logger.log(Level.SEVERE, "Sending event eventBalance failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        // Reached only when the handler returned normally.
        logger.exiting(CLASS_NAME, "eventBalance");
    }

    /**
     * Loest ein Event vom Typ ConnectFailed aus.
     *
     * @throws TimException
     */
    public void fireEventConnectFailed() throws TimException {
        logger.entering(CLASS_NAME, "eventConnectFailed");

        // Unlike fireEventBalance, this method uses a single Throwable catch and picks out
        // TimException with instanceof. The outcome is the same for every kind of exception.
        try {
            this.state.handleConnectFailed();
        } catch (final Throwable th) {
            // Example: if handleConnectFailed throws a TimException with REQUEST_PENDING, the
            // instanceof test and the code test both match and the exception leaves through throw.
            // A TimException with any other code falls through to the log and FailedState.
            if (th instanceof TimException) {
                final TimException ex = (TimException) th;
                if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                    throw ex;
                }
            }
            // Reached by every throwable except a TimException that carries one of the two
            // passed-on codes, including a SocketException from handleConnectFailed.
            logger.log(Level.SEVERE, "Sending event eventConnectFailed failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventConnectFailed");
    }

    /**
     * Loest ein Event vom Typ Connected aus.
     *
     * @throws TimException
     */
    public void fireEventConnected() throws TimException {
        // Connected event: TimExceptions with REQUEST_PENDING or TALTEZA_WRONG_STATE propagate, and
        // every other failure ends in FailedState.
        logger.entering(CLASS_NAME, "eventConnected");

        try {
            // handleConnected declares only TimException, so the Throwable clause below normally
            // receives only unchecked exceptions and errors.
            this.state.handleConnected();
        } catch (final TimException ex) {
            if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                throw ex;
            } else {
                logger.log(Level.SEVERE, "Sending event eventConnected failed on state " + this.state.getClass().getName() + " with no Fail-State set", ex);
                this.setState(new FailedState(this));
                return;
            }
        } catch (final Throwable th) {
            logger.log(Level.SEVERE, "Sending event eventConnected failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventConnected");
    }

    /**
     * Loest ein Event vom Typ Disconnect aus.
     *
     * @throws TimException
     */
    public void fireEventDisconnect() throws TimException {
        logger.entering(CLASS_NAME, "eventDisconnect");

        try {
            // This is the only event whose state method is not named handleX. Both catch clauses
            // treat it exactly as they treat the other events.
            this.state.disconnect();
        } catch (final TimException ex) {
            if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                throw ex;
            } else {
                logger.log(Level.SEVERE, "Sending event eventDisconnect failed on state " + this.state.getClass().getName() + " with no Fail-State set", ex);
                this.setState(new FailedState(this));
                return;
            }
        } catch (final Throwable th) {
            logger.log(Level.SEVERE, "Sending event eventDisconnect failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventDisconnect");
    }

    /**
     * Loest ein Event vom Typ Disconnected aus.
     *
     * @throws TimException
     */
    public void fireEventDisconnected() throws TimException {
        logger.entering(CLASS_NAME, "eventDisconnected");

        try {
            // handleDisconnected declares SocketException. That exception, like any other failure,
            // ends in FailedState unless it is a TimException with a passed-on code.
            this.state.handleDisconnected();
        } catch (final Throwable th) {
            if (th instanceof TimException) {
                final TimException ex = (TimException) th;
                if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                    throw ex;
                }
            }
            logger.log(Level.SEVERE, "Sending event eventDisconnected failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventDisconnected");
    }

    /**
     * Loest ein Event vom Typ KeepAliveTimeout aus.
     *
     * @throws TimException
     */
    public void fireEventKeepAliveTimeout() throws TimException {
        logger.entering(CLASS_NAME, "eventKeepAliveTimeout");

        try {
            // A failing keep-alive timeout handler does not propagate to the caller. The context
            // switches to FailedState and returns normally.
            this.state.handleKeepAliveTimeout();
        } catch (final Throwable th) {
            if (th instanceof TimException) {
                final TimException ex = (TimException) th;
                if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                    throw ex;
                }
            }
            logger.log(Level.SEVERE, "Sending event eventKeepAliveTimeout failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventKeepAliveTimeout");
    }

    /**
     * Loest ein Event vom Typ KeepAliveTimer aus.
     *
     * @throws TimException
     */
    public void fireEventKeepAliveTimer() throws TimException {
        logger.entering(CLASS_NAME, "eventKeepAliveTimer");

        try {
            // A timer tick that fails in the current state is not retried here. The machine moves
            // to FailedState, and any later tick goes to that state, because each fire method
            // dispatches to whatever state is current.
            this.state.handleKeepAliveTimer();
        } catch (final Throwable th) {
            if (th instanceof TimException) {
                final TimException ex = (TimException) th;
                if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                    throw ex;
                }
            }
            logger.log(Level.SEVERE, "Sending event eventKeepAliveTimer failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventKeepAliveTimer");
    }

    /**
     * Loest ein Event vom Typ NotificationKeepAlive aus.
     *
     * @throws TimException
     */
    public void fireEventNotificationKeepAlive() throws TimException {
        logger.entering(CLASS_NAME, "eventNotificationKeepAlive");

        try {
            // The catch reads this.state again when it logs, so if the handler switched states
            // before failing, the message names the newer state rather than the one that got the
            // notification.
            this.state.handleNotificationKeepAlive();
        } catch (final Throwable th) {
            if (th instanceof TimException) {
                final TimException ex = (TimException) th;
                if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                    throw ex;
                }
            }
            logger.log(Level.SEVERE, "Sending event eventNotificationKeepAlive failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventNotificationKeepAlive");
    }

    /**
     * Loest ein Event vom Typ NotificationLicenseChanged aus.
     *
     * @throws TimException
     */
    public void fireEventNotificationLicenseChanged() throws TimException {
        logger.entering(CLASS_NAME, "eventNotificationLicenseChanged");

        try {
            // Only getErrorCode() decides whether the exception is passed on; its message and
            // cause play no part.
            this.state.handleNotificationLicenseChanged();
        } catch (final Throwable th) {
            if (th instanceof TimException) {
                final TimException ex = (TimException) th;
                if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                    throw ex;
                }
            }
            logger.log(Level.SEVERE, "Sending event eventNotificationLicenseChanged failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventNotificationLicenseChanged");
    }

    /**
     * Loest ein Event vom Typ NotificationStatusChanged aus.
     *
     * @throws TimException
     */
    public void fireEventNotificationStatusChanged() throws TimException {
        logger.entering(CLASS_NAME, "eventNotificationStatusChanged");

        try {
            // Because the failure is absorbed here, a caller that fires a notification learns of a
            // handler failure only through the SEVERE log entry and the changed state, not through
            // an exception.
            this.state.handleNotificationStatusChanged();
        } catch (final Throwable th) {
            if (th instanceof TimException) {
                final TimException ex = (TimException) th;
                if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                    throw ex;
                }
            }
            logger.log(Level.SEVERE, "Sending event eventNotificationStatusChanged failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventNotificationStatusChanged");
    }

    /**
     * Loest ein Event vom Typ NotificationVasInfo aus.
     *
     * @throws TimException
     */
    public void fireEventNotificationVasInfo() throws TimException {
        logger.entering(CLASS_NAME, "eventNotificationVasInfo");

        try {
            this.state.handleNotificationVasInfo();
        } catch (final Throwable th) {
            if (th instanceof TimException) {
                final TimException ex = (TimException) th;
                if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                    throw ex;
                }
            }
            logger.log(Level.SEVERE, "Sending event eventNotificationVasInfo failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            // A new FailedState object is created for each failure, so no failure state instance
            // is shared between events.
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventNotificationVasInfo");
    }

    /**
     * Loest ein Event vom Typ ResponseBusy aus.
     *
     * @throws TimException
     */
    public void fireEventResponseBusy() throws TimException {
        logger.entering(CLASS_NAME, "eventResponseBusy");

        try {
            this.state.handleResponseBusy();
        } catch (final Throwable th) {
            if (th instanceof TimException) {
                final TimException ex = (TimException) th;
                if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                    // The cast happens only after the instanceof test, so it cannot fail. The
                    // rethrow keeps the original TimException object together with its stack
                    // trace.
                    throw ex;
                }
            }
            logger.log(Level.SEVERE, "Sending event eventResponseBusy failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventResponseBusy");
    }

    /**
     * Loest ein Event vom Typ ResponseError aus.
     *
     * @throws TimException
     */
    public void fireEventResponseError() throws TimException {
        logger.entering(CLASS_NAME, "eventResponseError");

        try {
            // A failure while handling an error response is treated like any other handler
            // failure; there is no separate path for it.
            this.state.handleResponseError();
        } catch (final Throwable th) {
            if (th instanceof TimException) {
                final TimException ex = (TimException) th;
                if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                    throw ex;
                }
            }
            logger.log(Level.SEVERE, "Sending event eventResponseError failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventResponseError");
    }

    /**
     * Loest ein Event vom Typ ResponseInvalid aus.
     *
     * @throws TimException
     */
    public void fireEventResponseInvalid() throws TimException {
        logger.entering(CLASS_NAME, "eventResponseInvalid");

        try {
            this.state.handleResponseInvalid();
        } catch (final Throwable th) {
            if (th instanceof TimException) {
                final TimException ex = (TimException) th;
                if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                    // Example: a TimException with TALTEZA_WRONG_STATE from handleResponseInvalid
                    // is rethrown here unchanged. The state stays whatever the handler left, and
                    // no exiting record is logged.
                    throw ex;
                }
            }
            logger.log(Level.SEVERE, "Sending event eventResponseInvalid failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventResponseInvalid");
    }

    /**
     * Loest ein Event vom Typ ResponseRequest aus.
     *
     * @throws TimException
     */
    public void fireEventResponseRequest() throws TimException {
        logger.entering(CLASS_NAME, "eventResponseRequest");

        try {
            // handleResponseRequest also declares IOException. An IOException that is not a
            // TimException is caught by the Throwable clause and moves the machine to FailedState.
            this.state.handleResponseRequest();
        } catch (final TimException ex) {
            if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                throw ex;
            } else {
                logger.log(Level.SEVERE, "Sending event eventResponseRequest failed on state " + this.state.getClass().getName() + " with no Fail-State set", ex);
                this.setState(new FailedState(this));
                return;
            }
        } catch (final Throwable th) {
            logger.log(Level.SEVERE, "Sending event eventResponseRequest failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventResponseRequest");
    }

    /**
     * Loest ein Event vom Typ Timeout aus.
     *
     * @throws TimException
     */
    public void fireEventTimeout() throws TimException {
        logger.entering(CLASS_NAME, "eventTimeout");

        try {
            // handleTimeout declares only TimException. One with any other code goes to the else
            // branch below, is logged with its stack trace and ends in FailedState.
            this.state.handleTimeout();
        } catch (final TimException ex) {
            if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                throw ex;
            } else {
                logger.log(Level.SEVERE, "Sending event eventTimeout failed on state " + this.state.getClass().getName() + " with no Fail-State set", ex);
                this.setState(new FailedState(this));
                return;
            }
        } catch (final Throwable th) {
            logger.log(Level.SEVERE, "Sending event eventTimeout failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventTimeout");
    }

    /**
     * Loest ein Event vom Typ Transaction aus.
     *
     * @throws TimException
     */
    public void fireEventTransaction() throws TimException {
        logger.entering(CLASS_NAME, "eventTransaction");

        try {
            // A SocketException declared by handleTransaction is caught by the Throwable clause,
            // logged at SEVERE and replaced by FailedState.
            this.state.handleTransaction();
        } catch (final TimException ex) {
            if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                throw ex;
            } else {
                logger.log(Level.SEVERE, "Sending event eventTransaction failed on state " + this.state.getClass().getName() + " with no Fail-State set", ex);
                this.setState(new FailedState(this));
                return;
            }
        } catch (final Throwable th) {
            logger.log(Level.SEVERE, "Sending event eventTransaction failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventTransaction");
    }

    /**
     * Loest ein Event vom Typ TrxStateBecameIdle aus.
     *
     * @throws TimException
     */
    public void fireEventTrxStateBecameIdle() throws TimException {
        logger.entering(CLASS_NAME, "eventTrxStateBecameIdle");

        try {
            // In the methods with two catch clauses, the TimException clause has to come first.
            // Placed after the Throwable clause, it would not compile, because Throwable already
            // covers it.
            this.state.handleTrxStateBecameIdle();
        } catch (final TimException ex) {
            if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                throw ex;
            } else {
                logger.log(Level.SEVERE, "Sending event eventTrxStateBecameIdle failed on state " + this.state.getClass().getName() + " with no Fail-State set", ex);
                this.setState(new FailedState(this));
                return;
            }
        } catch (final Throwable th) {
            logger.log(Level.SEVERE, "Sending event eventTrxStateBecameIdle failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventTrxStateBecameIdle");
    }

    /**
     * @param state Der neue Zustand.
     */
    public void setState(final ConnectionState state) {
        // Only at FINEST is the new state passed to entering as a log parameter. At coarser
        // levels, the entry record carries the method name alone.
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(CLASS_NAME, "setState", state);
        } else {
            logger.entering(CLASS_NAME, "setState");
        }

        // A null argument is refused before any exit action runs, so the current state stays in
        // place, untouched.
        if (state == null) {
            throw new IllegalArgumentException("state is null");
        }

        // The stored state is null only before start() and while recovering from a failed onExit;
        // in both cases there is nothing to exit.
        if (this.state != null) {
            try {
                this.state.onExit();
            } catch (final Throwable th) {
                logger.log(Level.SEVERE, "Exit state failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
                // Clearing the field first keeps the nested setState from calling onExit again on
                // the state whose exit just failed. The requested state is dropped, and
                // FailedState is entered instead.
                this.state = null;
                this.setState(new FailedState(this));
                return;
            }
        }

        // The field is assigned before onEnter, so a handler or setState call made from inside
        // onEnter sees the new state as current.
        this.state = state;

        try {
            // If onEnter itself calls setState, that nested change completes first, so when
            // control returns here this.state may already point to a later state.
            this.state.onEnter();
        } catch (final Throwable th) {
            // The log names the requested state, read from the parameter, because this.state may
            // have moved on during onEnter.
            logger.log(Level.SEVERE, "Enter state failed on state " + state.getClass().getName() + " with no Fail-State set", th);
            // This nested call runs onExit on whatever state is current, usually the one whose
            // onEnter just failed, and then enters a fresh FailedState. Exiting is still logged
            // afterwards because no return follows.
            this.setState(new FailedState(this));
        }

        logger.exiting(CLASS_NAME, "setState");
    }

    /**
     * Setzt den Zustand zurueck und wechselt in den Startzustand.
     */
    public void start() {
        logger.entering(CLASS_NAME, "start");

        // Setting the field to null before setState means the previous state, if any, gets no
        // onExit call, so start() also works as a reset without exit actions.
        this.state = null;
        // If the onEnter of NegotiationState fails, setState handles it and FailedState becomes
        // current instead.
        this.setState(new NegotiationState(this));
        logger.exiting(CLASS_NAME, "start");
    }
}
