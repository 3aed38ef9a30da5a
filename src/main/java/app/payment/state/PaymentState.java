package app.payment.state;

import com.six.timapi.TimException;

/**
 * One state of PaymentStateMachine. setState calls onEnter and onExit. A TimException with any
 * code other than REQUEST_PENDING or TALTEZA_WRONG_STATE moves the machine to DefaultState.
 */
public interface PaymentState {
	/**
	 * Handles the timeout event.
	 * 
	 * @throws TimException
	 */
	public void onTimeout() throws TimException;

	/**
	 * Handles the response request event.
	 * 
	 * @throws TimException
	 *             when response request failed
	 */
	public void onResponseRequest() throws TimException;

	public void onExit();

	public void onBalance() throws TimException;

	public void onResponseInvalid();

	public void onResponseError();

	public void onEnter() throws TimException;

	public void onAuthorizeDirectCommit() throws TimException;

	public void onCaptureTransaction() throws TimException;

	public void onRefundDirect() throws TimException;

	public void onRefundReferenced() throws TimException;

	public void onAuthorizeReferenced() throws TimException;

	public void onAuthorizeDirect() throws TimException;

	public void onAuthorizeReferencedCommit() throws TimException;

	public void cancel() throws TimException;
}
