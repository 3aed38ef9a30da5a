/*
 * Waits for the response to the cancel that ReleaseState sent with actionCancel, after it checked
 * that the looked-up transaction was cancelable. A successful cancel response is processed and
 * reported as a finished transaction. Timeout, invalid and error responses each report failure
 * through their own context action. No path here leads to ActiveState, so a transaction handled
 * here is not captured.
 */
package app.state;

import com.six.timapi.TimException;

import app.payment.state.PaymentStateMachine;

/**
 * Entered from ReleaseState's response handler. Every state change returns to IdleState. The nine
 * other events only call the context's actionErrorRequestInProgress and keep this state current.
 */
public class TransferState
    extends AbstractState
{

    public TransferState(
        final PaymentStateMachine context
    ) {
        super(context);
    }

    @Override
    public void onTimeout() {
        // A timeout leaves the outcome of the sent cancel unprocessed and reports it only through
        // actionErrorTimeout.
        this.getContext().actionErrorTimeout();
        this.getContext().setState(
            new IdleState(
                this.getContext()
            )
        );
    }

    @Override
    public void onResponseRequest() {
        // actionProcessResponseCancel runs first, then actionNotifyTransactionCompleted, then IdleState is installed.
        // ResponseState follows the same pattern but uses actionErrorTimeout as its second
        // call.
        this.getContext().actionProcessResponseCancel();
        // Completion is reported only after actionProcessResponseCancel returns. An exception from
        // it leaves TransferState current and sends no notice.
        this.getContext().actionNotifyTransactionCompleted();
        this.getContext().setState(
            new IdleState(
                this.getContext()
            )
        );
    }

    @Override
    public void cancel()
        throws TimException
    {
        // Cancel leaves the state unchanged and only forwards to actionErrorRequestInProgress.
        this.getContext().actionErrorRequestInProgress();
    }

    @Override
    public void onBalance()
        throws TimException
    {
        this.getContext().actionErrorRequestInProgress();
    }

    @Override
    public void onResponseInvalid() {
        // An invalid response calls actionErrorRequestFailed and sends no completion notice.
        this.getContext().actionErrorRequestFailed();
        this.getContext().setState(
            new IdleState(
                this.getContext()
            )
        );
    }

    @Override
    public void onResponseError() {
        // An error response calls actionProcessResponseError and then returns to IdleState, the
        // same as every other state change here.
        this.getContext().actionProcessResponseError();
        this.getContext().setState(
            new IdleState(
                this.getContext()
            )
        );
    }

    @Override
    public void onAuthorizeDirectCommit()
        throws TimException
    {
        this.getContext().actionErrorRequestInProgress();
    }

    @Override
    public void onCaptureTransaction()
        throws TimException
    {
        // A capture while the cancel is pending is rejected. It can reach IdleState's lookup only
        // after this state has returned to IdleState.
        this.getContext().actionErrorRequestInProgress();
    }

    @Override
    public void onRefundDirect()
        throws TimException
    {
        this.getContext().actionErrorRequestInProgress();
    }

    @Override
    public void onRefundReferenced()
        throws TimException
    {
        this.getContext().actionErrorRequestInProgress();
    }

    @Override
    public void onAuthorizeReferenced()
        throws TimException
    {
        this.getContext().actionErrorRequestInProgress();
    }

    @Override
    public void onAuthorizeDirect()
        throws TimException
    {
        this.getContext().actionErrorRequestInProgress();
    }

    @Override
    public void onAuthorizeReferencedCommit()
        throws TimException
    {
        this.getContext().actionErrorRequestInProgress();
    }
}
