package app.state;

import com.six.timapi.TimException;

import app.payment.state.PaymentStateMachine;

/**
 * Entered from IdleState on cancel. A response request moves on to TransferState, and timeout,
 * invalid and error responses return to IdleState. The other nine events only call
 * actionErrorRequestInProgress.
 */
public class ReleaseState
    extends AbstractState
{

    public ReleaseState(
        final PaymentStateMachine context
    ) {
        super(context);
    }

    @Override
    public void onTimeout() {
        this.getContext().actionErrorTimeout();
        this.getContext().setState(
            new IdleState(
                this.getContext()
            )
        );
    }

    @Override
    public void onResponseRequest()
        throws TimException
    {
        // Three context calls run in this order before TransferState is installed: actionProcessResponseTransactionLookup,
        // actionCheckTransactionCancelable, actionCancel. An exception from any of them leaves this state current.
        this.getContext().actionProcessResponseTransactionLookup();
        this.getContext().actionCheckTransactionCancelable();
        this.getContext().actionCancel();
        this.getContext().setState(
            new TransferState(
                this.getContext()
            )
        );
    }

    @Override
    public void cancel()
        throws TimException
    {
        // Cancelling again from here does not repeat IdleState's actionTransactionLookup; it calls
        // actionErrorRequestInProgress.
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
        this.getContext().actionErrorRequestFailed();
        this.getContext().setState(
            new IdleState(
                this.getContext()
            )
        );
    }

    @Override
    public void onResponseError() {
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
