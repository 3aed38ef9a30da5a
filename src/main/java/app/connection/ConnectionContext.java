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
     * Passed as the source class name to every entering and exiting log record of this class.
     */
    public static final String CLASS_NAME = "E5.a";

    /**
     * Null until start() or the first setState call. Every fire method calls into it, so one of
     * those two must run first.
     */
    private ConnectionState state;
    /**
     * Null here. A subclass must assign a logger before any method of this class runs, because all
     * of them log without checking.
     */
    protected Logger logger = null;

    // -------------------------------------------------------------------------
    // Operationen
    // -------------------------------------------------------------------------

    /** Liefert das Terminal. */
    public abstract Terminal getTerminal();

    /**
     * Subclasses implement the op, op0 and check methods below. An implementation may throw only
     * the checked exceptions each one declares, which for most of them is TimException.
     */
    public abstract void opA();

    public abstract void opA0();

    public abstract boolean checkA1();

    public abstract void opB() throws TimException;

    public abstract void opB0();

    public abstract boolean checkB1();

    public abstract void opC() throws TimException;

    public abstract void opC0();

    public abstract boolean checkC1();

    public abstract void opD() throws TimException;

    public abstract void opD0();

    public abstract boolean checkD1();

    public abstract void opE();

    public abstract void opE0();

    public abstract boolean checkE1();

    public abstract void opF() throws TimException;

    public abstract void opF0() throws TimException;

    public abstract boolean checkF1();

    public abstract void opG() throws TimException;

    public abstract void opG0();

    public abstract boolean checkG1();

    public abstract void opH();

    public abstract void opH0() throws TimException;

    public abstract boolean checkH1();

    public abstract void opI();

    public abstract void opI0() throws TimException;

    public abstract boolean checkI1();

    public abstract void opJ() throws TimException;

    public abstract void opJ0() throws TimException;

    public abstract boolean checkJ1();

    public abstract void opK() throws TimException;

    public abstract void opK0() throws TimException;

    public abstract boolean checkK1();

    public abstract void opL() throws TimException;

    public abstract void opL0();

    public abstract boolean checkL1();

    public abstract void opM();

    public abstract void opM0();

    public abstract boolean checkM1();

    public abstract void opN();

    public abstract void opN0();

    public abstract boolean checkN1();

    public abstract void opO();

    public abstract void opO0();

    public abstract boolean checkO1();

    public abstract void opP();

    public abstract void opP0() throws TimException;

    public abstract boolean checkP1();

    public abstract void opQ();

    public abstract void opQ0();

    public abstract boolean checkQ1();

    public abstract void opR();

    public abstract void opR0();

    public abstract boolean checkR1();

    public abstract void opS();

    public abstract void opS0();

    public abstract boolean checkS1();

    public abstract void opT();

    public abstract void opT0();

    public abstract boolean checkT1();

    public abstract void opU();

    public abstract void opU0();

    public abstract boolean checkU1();

    public abstract void opV();

    public abstract void opV0();

    public abstract boolean checkV1();

    public abstract void opW();

    public abstract void opW0() throws TimException;

    public abstract boolean checkW1();

    public abstract void opX();

    public abstract void opX0() throws TimException;

    public abstract boolean checkX1();

    public abstract void opY();

    public abstract void opY0() throws TimException;

    public abstract boolean checkY1();

    public abstract void opZ();

    public abstract void opZ0() throws TimException;

    public abstract boolean checkZ1();

    public abstract void opa() throws TimException;

    public abstract void opa0();

    public abstract boolean checka1();

    public abstract boolean checka2();

    public abstract void opb() throws TimException;

    public abstract void opb0();

    public abstract boolean checkb1();

    public abstract boolean checkb2();

    public abstract void opc() throws TimException;

    public abstract void opc0();

    public abstract boolean checkc1();

    public abstract void opd();

    public abstract void opd0();

    public abstract boolean checkd1();

    public abstract void ope();

    public abstract void ope0();

    public abstract boolean checke1();

    public abstract void opf() throws TimException;

    public abstract void opf0() throws TimException;

    public abstract boolean checkf1();

    public abstract void opg();

    public abstract void opg0();

    public abstract boolean checkg1();

    public abstract void oph();

    public abstract void oph0();

    public abstract boolean checkh1();

    public abstract void opi();

    public abstract void opi0();

    public abstract boolean checki1();

    public abstract void opj();

    public abstract void opj0();

    public abstract boolean checkj1();

    public abstract void opk();

    public abstract void opk0();

    public abstract boolean checkk1();

    public abstract void opl();

    public abstract void opl0();

    public abstract boolean checkl1();

    public abstract void opm() throws TimException;

    public abstract void opm0();

    public abstract boolean checkm1();

    public abstract void opn() throws TimException;

    public abstract void opn0();

    public abstract boolean checkn1();

    public abstract void opo() throws TimException;

    public abstract void opo0();

    public abstract boolean checko1();

    public abstract void opp() throws TimException;

    public abstract void opp0();

    public abstract boolean checkp1();

    public abstract void opq() throws SocketException;

    public abstract void opq0();

    public abstract boolean checkq1();

    public abstract void opr();

    public abstract void opr0();

    public abstract boolean checkr1();

    public abstract void ops() throws TimException;

    public abstract void ops0();

    public abstract boolean checks1();

    public abstract void opt() throws TimException;

    public abstract void opt0();

    public abstract boolean checkt1();

    public abstract void opu();

    public abstract void opu0();

    public abstract boolean checku1();

    public abstract void opv() throws TimException;

    public abstract void opv0();

    public abstract boolean checkv1();

    public abstract void opw();

    public abstract void opw0();

    public abstract boolean checkw1();

    public abstract void opx();

    public abstract void opx0();

    public abstract boolean checkx1();

    public abstract void opy();

    public abstract void opy0() throws IOException;

    public abstract boolean checky1();

    public abstract void opz() throws TimException;

    public abstract void opz0();

    public abstract boolean checkz1();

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

        try {
            this.state.handleBalance();
        } catch (final TimException ex) {
            // Only these two codes propagate. Every other TimException is swallowed like any other
            // failure.
            if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                throw ex;
            } else {
                // The state is read after the handler ran. If the handler had already switched
                // states before failing, the log names the new state, not the one that received
                // the event.
                logger.log(Level.SEVERE, "Sending event eventBalance failed on state " + this.state.getClass().getName() + " with no Fail-State set", ex);
                this.setState(new FailedState(this));
                // Returning here skips the exiting record, so in the log a failure shows as an
                // entry with no matching exit.
                return;
            }
        } catch (final Throwable th) {
            // Unchecked exceptions and errors are caught too. Even an Error from the handler ends
            // in FailedState instead of reaching the caller.
            logger.log(Level.SEVERE, "Sending event eventBalance failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
            this.setState(new FailedState(this));
            return;
        }

        logger.exiting(CLASS_NAME, "eventBalance");
    }

    /**
     * Loest ein Event vom Typ ConnectFailed aus.
     *
     * @throws TimException
     */
    public void fireEventConnectFailed() throws TimException {
        // Written with a single catch and an instanceof test, but the outcome matches the
        // two-catch form in fireEventBalance. The two codes pass through and everything else falls
        // into FailedState.
        logger.entering(CLASS_NAME, "eventConnectFailed");

        try {
            this.state.handleConnectFailed();
        } catch (final Throwable th) {
            // handleConnectFailed declares SocketException, but this method declares only
            // TimException. A socket failure therefore never propagates and always switches to
            // FailedState.
            if (th instanceof TimException) {
                final TimException ex = (TimException) th;
                if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
                    throw ex;
                }
            }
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
        // Dispatches to disconnect() on the state instead of a handle method. Failure handling
        // matches the other fire methods.
        logger.entering(CLASS_NAME, "eventDisconnect");

        try {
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
        // handleDisconnected may throw SocketException, which cannot leave this method. It is
        // logged and turned into a switch to FailedState.
        logger.entering(CLASS_NAME, "eventDisconnected");

        try {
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
        // The handler declares no checked exceptions, yet anything it raises still goes through
        // the same filter. Only the two TimException codes are passed on.
        logger.entering(CLASS_NAME, "eventKeepAliveTimeout");

        try {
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
        // KeepAliveTimer event: the same filter applies, and any failure other than the two codes
        // leaves the context in a fresh FailedState.
        logger.entering(CLASS_NAME, "eventKeepAliveTimer");

        try {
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
        // NotificationKeepAlive event: the same filter and FailedState fallback as the other fire
        // methods.
        logger.entering(CLASS_NAME, "eventNotificationKeepAlive");

        try {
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
        // NotificationLicenseChanged event: the same filter and FailedState fallback as the other
        // fire methods.
        logger.entering(CLASS_NAME, "eventNotificationLicenseChanged");

        try {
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
        // NotificationStatusChanged event: the same filter and FailedState fallback as the other
        // fire methods.
        logger.entering(CLASS_NAME, "eventNotificationStatusChanged");

        try {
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
        // NotificationVasInfo event: the same filter and FailedState fallback as the other fire
        // methods.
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
        // ResponseBusy event: the same filter and FailedState fallback as the other fire methods.
        logger.entering(CLASS_NAME, "eventResponseBusy");

        try {
            this.state.handleResponseBusy();
        } catch (final Throwable th) {
            if (th instanceof TimException) {
                final TimException ex = (TimException) th;
                if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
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
        // ResponseError event: the handler's own failure is what leads to FailedState here. The
        // event itself does not, unless the state handles it that way.
        logger.entering(CLASS_NAME, "eventResponseError");

        try {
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
        // ResponseInvalid event: the same filter and FailedState fallback as the other fire
        // methods.
        logger.entering(CLASS_NAME, "eventResponseInvalid");

        try {
            this.state.handleResponseInvalid();
        } catch (final Throwable th) {
            if (th instanceof TimException) {
                final TimException ex = (TimException) th;
                if (ex.getErrorCode() == ErrorCode.REQUEST_PENDING || ex.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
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
        // handleResponseRequest declares IOException, but this method never rethrows it. An I/O
        // failure ends in FailedState.
        logger.entering(CLASS_NAME, "eventResponseRequest");

        try {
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
        // Timeout event: TimExceptions with the two codes propagate, and every other failure
        // switches to FailedState.
        logger.entering(CLASS_NAME, "eventTimeout");

        try {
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
        // handleTransaction may throw SocketException. Since this method declares only
        // TimException, that failure is converted into a switch to FailedState.
        logger.entering(CLASS_NAME, "eventTransaction");

        try {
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
        // TrxStateBecameIdle event: the same filter and FailedState fallback as the other fire
        // methods.
        logger.entering(CLASS_NAME, "eventTrxStateBecameIdle");

        try {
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
        // The new state is attached as a parameter of the entry record only when FINEST logging is
        // enabled.
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(CLASS_NAME, "setState", state);
        } else {
            logger.entering(CLASS_NAME, "setState");
        }

        // Checked before the current state's onExit runs, so a rejected call leaves the current
        // state active and not exited.
        if (state == null) {
            throw new IllegalArgumentException("state is null");
        }

        // No onExit runs when there is no previous state. That holds on the very first transition
        // and right after start().
        if (this.state != null) {
            try {
                this.state.onExit();
            } catch (final Throwable th) {
                logger.log(Level.SEVERE, "Exit state failed on state " + this.state.getClass().getName() + " with no Fail-State set", th);
                this.setState(new FailedState(this));
                return;
            }
        }

        // Assigned before onEnter, so anything that reads the current state from within onEnter
        // already sees the new one.
        this.state = state;

        try {
            this.state.onEnter();
        } catch (final Throwable th) {
            logger.log(Level.SEVERE, "Enter state failed on state " + state.getClass().getName() + " with no Fail-State set", th);
            // The new state is already current at this point. The switch to FailedState therefore
            // calls the new state's onExit even though its onEnter did not finish.
            this.setState(new FailedState(this));
        }

        logger.exiting(CLASS_NAME, "setState");
    }

    /**
     * Setzt den Zustand zurueck und wechselt in den Startzustand.
     */
    public void start() {
        logger.entering(CLASS_NAME, "start");

        // Clearing the field first means the previous state's onExit is skipped, so a restart
        // never runs the old exit activity.
        this.state = null;
        // NegotiationState is always the start state. If its onEnter fails, setState moves on to
        // FailedState.
        this.setState(new NegotiationState(this));
        logger.exiting(CLASS_NAME, "start");
    }
}
