package app.payment.state;

import com.six.timapi.TimException;

import java.util.logging.Level;
import java.util.logging.Logger;

import app.config.Terminal;

import app.model.ErrorCode;

import app.state.DefaultState;
import app.state.IdleState;

/**
 * Holds one current PaymentState and forwards each event to it. A TimException with
 * REQUEST_PENDING or TALTEZA_WRONG_STATE reaches the caller. Any other failure is logged, the
 * machine is switched to DefaultState and the caller sees a normal return.
 */
public abstract class PaymentStateMachine {

	/**
	 * Name of the Logger for this class: {@value}.
	 */
	public static final String LOGGER_NAME = "C5.a";

	/**
	 * Every method logs through this field, so a subclass must assign it before start() or any
	 * event is called.
	 */
	protected Logger logger = null;

	/**
	 * Stays null until start() runs, and every event dispatches to it.
	 */
	private PaymentState currentState;

	/**
	 * Send event eventAuthorizeDirect to state machine.
	 * 
	 * @throws TimException
	 *             if the event could not be sent.
	 */
	public void authorizeDirect() throws TimException {
		logger.entering(LOGGER_NAME, "eventAuthorizeDirect");

		// Only the two codes below reach the caller; every other exception is absorbed here.
		try {
			currentState.onAuthorizeDirect();
		} catch (TimException e) {
			// Exception thrown from state
			if (e.getErrorCode() == ErrorCode.REQUEST_PENDING
					|| e.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
				// The current state is kept, so a later event goes to the same state.
				throw e;
			}

			// Other exception, log it as severe error and switch to the fail state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventAuthorizeDirect" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", e);
			// setState runs onExit of the failing state before DefaultState is entered.
			setState(new DefaultState(this));
			// Returning here skips the exiting trace, so a failed dispatch shows an entry with no
			// matching exit.
			return;
		} catch (Throwable t) {
			// Exception thrown from state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventAuthorizeDirect" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", t);
			// This also catches runtime exceptions and Errors, which end in DefaultState just like
			// a TimException.
			setState(new DefaultState(this));
			return;
		}

		logger.exiting(LOGGER_NAME, "eventAuthorizeDirect");
	}

	/**
	 * Send event eventAuthorizeDirectCommit to state machine.
	 * 
	 * @throws TimException
	 *             if the event could not be sent.
	 */
	public void authorizeDirectCommit() throws TimException {
		logger.entering(LOGGER_NAME, "eventAuthorizeDirectCommit");

		// Same dispatch rules as authorizeDirect.
		try {
			currentState.onAuthorizeDirectCommit();
		} catch (TimException e) {
			// Exception thrown from state
			if (e.getErrorCode() == ErrorCode.REQUEST_PENDING
					|| e.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
				throw e;
			}

			// Other exception, log it as severe error and switch to the fail state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventAuthorizeDirectCommit" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", e);
			setState(new DefaultState(this));
			return;
		} catch (Throwable t) {
			// Exception thrown from state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventAuthorizeDirectCommit" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", t);
			setState(new DefaultState(this));
			return;
		}

		logger.exiting(LOGGER_NAME, "eventAuthorizeDirectCommit");
	}

	/**
	 * Send event eventAuthorizeReferenced to state machine.
	 * 
	 * @throws TimException
	 *             if the event could not be sent.
	 */
	public void authorizeReferenced() throws TimException {
		logger.entering(LOGGER_NAME, "eventAuthorizeReferenced");

		// Same dispatch rules as authorizeDirect.
		try {
			currentState.onAuthorizeReferenced();
		} catch (TimException e) {
			// Exception thrown from state
			if (e.getErrorCode() == ErrorCode.REQUEST_PENDING
					|| e.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
				throw e;
			}

			// Other exception, log it as severe error and switch to the fail state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventAuthorizeReferenced" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", e);
			setState(new DefaultState(this));
			return;
		} catch (Throwable t) {
			// Exception thrown from state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventAuthorizeReferenced" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", t);
			setState(new DefaultState(this));
			return;
		}

		logger.exiting(LOGGER_NAME, "eventAuthorizeReferenced");
	}

	/**
	 * Send event eventAuthorizeReferencedCommit to state machine.
	 * 
	 * @throws TimException
	 *             if the event could not be sent.
	 */
	public void authorizeReferencedCommit() throws TimException {
		logger.entering(LOGGER_NAME, "eventAuthorizeReferencedCommit");

		// Same dispatch rules as authorizeDirect.
		try {
			currentState.onAuthorizeReferencedCommit();
		} catch (TimException e) {
			// Exception thrown from state
			if (e.getErrorCode() == ErrorCode.REQUEST_PENDING
					|| e.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
				throw e;
			}

			// Other exception, log it as severe error and switch to the fail state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventAuthorizeReferencedCommit" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", e);
			setState(new DefaultState(this));
			return;
		} catch (Throwable t) {
			// Exception thrown from state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventAuthorizeReferencedCommit" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", t);
			setState(new DefaultState(this));
			return;
		}

		logger.exiting(LOGGER_NAME, "eventAuthorizeReferencedCommit");
	}

	/**
	 * Send event eventBalance to state machine.
	 * 
	 * @throws TimException
	 *             if the event could not be sent.
	 */
	public void balance() throws TimException {
		logger.entering(LOGGER_NAME, "eventBalance");

		// Same dispatch rules as authorizeDirect.
		try {
			currentState.onBalance();
		} catch (TimException e) {
			// Exception thrown from state
			if (e.getErrorCode() == ErrorCode.REQUEST_PENDING
					|| e.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
				throw e;
			}

			// Other exception, log it as severe error and switch to the fail state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventBalance" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", e);
			setState(new DefaultState(this));
			return;
		} catch (Throwable t) {
			// Exception thrown from state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventBalance" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", t);
			setState(new DefaultState(this));
			return;
		}

		logger.exiting(LOGGER_NAME, "eventBalance");
	}

	/**
	 * Send event eventCancel to state machine.
	 * 
	 * @throws TimException
	 *             if the event could not be sent.
	 */
	public void cancel() throws TimException {
		logger.entering(LOGGER_NAME, "eventCancel");

		// Same dispatch rules as authorizeDirect. The state's cancel() is called here, not an
		// on-prefixed handler.
		try {
			currentState.cancel();
		} catch (TimException e) {
			// Exception thrown from state
			if (e.getErrorCode() == ErrorCode.REQUEST_PENDING
					|| e.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
				throw e;
			}

			// Other exception, log it as severe error and switch to the fail state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventCancel" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", e);
			setState(new DefaultState(this));
			return;
		} catch (Throwable t) {
			// Exception thrown from state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventCancel" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", t);
			setState(new DefaultState(this));
			return;
		}

		logger.exiting(LOGGER_NAME, "eventCancel");
	}

	/**
	 * Send event eventCaptureTransaction to state machine.
	 * 
	 * @throws TimException
	 *             if the event could not be sent.
	 */
	public void captureTransaction() throws TimException {
		logger.entering(LOGGER_NAME, "eventCaptureTransaction");

		// Same dispatch rules as authorizeDirect.
		try {
			currentState.onCaptureTransaction();
		} catch (TimException e) {
			// Exception thrown from state
			if (e.getErrorCode() == ErrorCode.REQUEST_PENDING
					|| e.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
				throw e;
			}

			// Other exception, log it as severe error and switch to the fail state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventCaptureTransaction" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", e);
			setState(new DefaultState(this));
			return;
		} catch (Throwable t) {
			// Exception thrown from state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventCaptureTransaction" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", t);
			setState(new DefaultState(this));
			return;
		}

		logger.exiting(LOGGER_NAME, "eventCaptureTransaction");
	}

	/**
	 * Send event eventRefundDirect to state machine.
	 * 
	 * @throws TimException
	 *             if the event could not be sent.
	 */
	public void refundDirect() throws TimException {
		logger.entering(LOGGER_NAME, "eventRefundDirect");

		// Same dispatch rules as authorizeDirect.
		try {
			currentState.onRefundDirect();
		} catch (TimException e) {
			// Exception thrown from state
			if (e.getErrorCode() == ErrorCode.REQUEST_PENDING
					|| e.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
				throw e;
			}

			// Other exception, log it as severe error and switch to the fail state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventRefundDirect" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", e);
			setState(new DefaultState(this));
			return;
		} catch (Throwable t) {
			// Exception thrown from state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventRefundDirect" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", t);
			setState(new DefaultState(this));
			return;
		}

		logger.exiting(LOGGER_NAME, "eventRefundDirect");
	}

	/**
	 * Send event eventRefundReferenced to state machine.
	 * 
	 * @throws TimException
	 *             if the event could not be sent.
	 */
	public void refundReferenced() throws TimException {
		logger.entering(LOGGER_NAME, "eventRefundReferenced");

		// Same dispatch rules as authorizeDirect.
		try {
			currentState.onRefundReferenced();
		} catch (TimException e) {
			// Exception thrown from state
			if (e.getErrorCode() == ErrorCode.REQUEST_PENDING
					|| e.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
				throw e;
			}

			// Other exception, log it as severe error and switch to the fail state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventRefundReferenced" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", e);
			setState(new DefaultState(this));
			return;
		} catch (Throwable t) {
			// Exception thrown from state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventRefundReferenced" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", t);
			setState(new DefaultState(this));
			return;
		}

		logger.exiting(LOGGER_NAME, "eventRefundReferenced");
	}

	/**
	 * Send event eventResponseError to state machine.
	 *
	 * @throws TimException
	 *             if the event could not be sent.
	 */
	public void responseError() throws TimException {
		logger.entering(LOGGER_NAME, "eventResponseError");

		try {
			// the state declares no TimException here; this keeps the handler below valid
			if (false) {
				throw (TimException) null;
			}
			// Because onResponseError declares no TimException, only the Throwable handler below
			// can be reached in practice.
			currentState.onResponseError();
		} catch (TimException e) {
			// Exception thrown from state
			if (e.getErrorCode() == ErrorCode.REQUEST_PENDING
					|| e.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
				throw e;
			}

			// Other exception, log it as severe error and switch to the fail state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventResponseError" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", e);
			setState(new DefaultState(this));
			return;
		} catch (Throwable t) {
			// Exception thrown from state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventResponseError" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", t);
			setState(new DefaultState(this));
			return;
		}

		logger.exiting(LOGGER_NAME, "eventResponseError");
	}

	/**
	 * Send event eventResponseInvalid to state machine.
	 *
	 * @throws TimException
	 *             if the event could not be sent.
	 */
	public void responseInvalid() throws TimException {
		logger.entering(LOGGER_NAME, "eventResponseInvalid");

		try {
			// the state declares no TimException here; this keeps the handler below valid
			if (false) {
				throw (TimException) null;
			}
			// Because onResponseInvalid declares no TimException, only the Throwable handler below
			// can be reached in practice.
			currentState.onResponseInvalid();
		} catch (TimException e) {
			// Exception thrown from state
			if (e.getErrorCode() == ErrorCode.REQUEST_PENDING
					|| e.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
				throw e;
			}

			// Other exception, log it as severe error and switch to the fail state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventResponseInvalid" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", e);
			setState(new DefaultState(this));
			return;
		} catch (Throwable t) {
			// Exception thrown from state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventResponseInvalid" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", t);
			setState(new DefaultState(this));
			return;
		}

		logger.exiting(LOGGER_NAME, "eventResponseInvalid");
	}

	/**
	 * Send event eventResponseRequest to state machine.
	 *
	 * @throws TimException
	 *             if the event could not be sent.
	 */
	public void responseRequest() throws TimException {
		logger.entering(LOGGER_NAME, "eventResponseRequest");

		// Same dispatch rules as authorizeDirect.
		try {
			currentState.onResponseRequest();
		} catch (TimException e) {
			// Exception thrown from state
			if (e.getErrorCode() == ErrorCode.REQUEST_PENDING
					|| e.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
				throw e;
			}

			// Other exception, log it as severe error and switch to the fail state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventResponseRequest" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", e);
			setState(new DefaultState(this));
			return;
		} catch (Throwable t) {
			// Exception thrown from state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventResponseRequest" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", t);
			setState(new DefaultState(this));
			return;
		}

		logger.exiting(LOGGER_NAME, "eventResponseRequest");
	}

	/**
	 * Send event eventTimeout to state machine.
	 *
	 * @throws TimException
	 *             if the event could not be sent.
	 */
	public void timeout() throws TimException {
		logger.entering(LOGGER_NAME, "eventTimeout");

		// Same dispatch rules as authorizeDirect.
		try {
			currentState.onTimeout();
		} catch (TimException e) {
			// Exception thrown from state
			if (e.getErrorCode() == ErrorCode.REQUEST_PENDING
					|| e.getErrorCode() == ErrorCode.TALTEZA_WRONG_STATE) {
				throw e;
			}

			// Other exception, log it as severe error and switch to the fail state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventTimeout" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", e);
			setState(new DefaultState(this));
			return;
		} catch (Throwable t) {
			// Exception thrown from state
			logger.log(Level.SEVERE, "Sending event "
					+ "eventTimeout" + " failed on state "
					+ currentState.getClass().getName()
					+ " with no Fail-State set", t);
			setState(new DefaultState(this));
			return;
		}

		logger.exiting(LOGGER_NAME, "eventTimeout");
	}

	/**
	 * Returns the terminal model of this machine.
	 * 
	 * @return a model {@link app.config.Terminal}.
	 */
	public abstract Terminal getState();

	/**
	 * Sets a new current state.
	 * 
	 * @param state
	 *            the new state of this machine.
	 */
	public void setState(PaymentState state) {
		// The state object goes into the entry trace only when FINEST is enabled; otherwise only
		// the method name is logged.
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(LOGGER_NAME, "setState", state);
		} else {
			logger.entering(LOGGER_NAME, "setState");
		}

		// A null state is rejected before onExit runs, so the current state stays entered.
		if (state == null) {
			throw new IllegalArgumentException("state is null");
		}

		// After start() cleared the field, the first switch has no state to exit.
		if (currentState != null) {
			// Do exit event on current state and switch to the fail state if failed
			try {
				currentState.onExit();
			} catch (Throwable t) {
				logger.log(Level.SEVERE, "Exit state failed on state "
						+ currentState.getClass().getName()
						+ " with no Fail-State set", t);
				// When onExit fails, the requested state is dropped and DefaultState is requested
				// instead.
				currentState = null;
				setState(new DefaultState(this));
				return;
			}
		}

		// This is assigned before onEnter, so a failing onEnter leads setState to call onExit on
		// this same state.
		currentState = state;

		// Do entry event on new state and switch to the fail state if failed
		try {
			state.onEnter();
		} catch (Throwable t) {

			logger.log(Level.SEVERE, "Enter state failed on state "
					+ state.getClass().getName() + " with no Fail-State set", t);
			// No return is needed here; the nested call has already made DefaultState current.
			setState(new DefaultState(this));
		}

		logger.exiting(LOGGER_NAME, "setState");
	}

	/**
	 * Starts this machine.
	 */
	public void start() {
		logger.entering(LOGGER_NAME, "start");

		// Clearing the field first means a restart never calls onExit on the previous state.
		currentState = null;
		this.setState(new IdleState(this));

		logger.exiting(LOGGER_NAME, "start");
	}

	public abstract void actionArmTimeoutCommit();

	public abstract void actionAuthorizeDirect() throws TimException;

	public abstract void actionAuthorizeReferenced() throws TimException;

	public abstract void actionBatchClose() throws TimException;

	public abstract void actionCancel() throws TimException;

	public abstract void actionCancelTimeout();

	public abstract void actionCapture() throws TimException;

	public abstract void actionCheckTransactionCancelable();

	public abstract void actionProcessResponseRefund();

	public abstract void actionClearData();

	public abstract void actionErrorRequestFailed();

	public abstract void actionErrorRequestInProgress() throws TimException;

	public abstract void actionErrorTimeout();

	public abstract void actionNotifyTransactionCompleted();

	public abstract void actionProcessResponseAuthorizeDirect();

	public abstract void actionProcessResponseAuthorizeReferenced();

	public abstract void actionProcessResponseBatchClose();

	public abstract void actionProcessResponseCancel();

	public abstract void actionProcessResponseCapture() throws TimException;

	public abstract void actionProcessResponseError();

	public abstract void actionProcessResponseTransactionLookup();

	public abstract void actionCheckTransactionCapturable();

	public abstract void actionProcessResponseRefundDirect();

	public abstract void actionRefund() throws TimException;

	public abstract void actionRefundDirect() throws TimException;

	public abstract void actionTransactionLookup() throws TimException;

	public abstract boolean isReady();
}
