package app.state;

import com.six.timapi.TimException;

import app.payment.state.PaymentStateMachine;

/**
 * Timeout, response request, invalid and error responses end in a new IdleState. The nine
 * remaining events only call the context's actionErrorRequestInProgress and keep this state current.
 */
public class DialingState
    extends AbstractState
{

    public DialingState(
        final PaymentStateMachine context
    ) {
        super(context);
    }

    @Override
    public void onTimeout() {
        // A timeout and a response request both return to IdleState, but only the timeout calls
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
        // actionProcessResponseAuthorizeDirect runs before actionNotifyTransactionCompleted. Both complete before
        // IdleState is installed, so an exception from either leaves this state current.
        this.getContext().actionProcessResponseAuthorizeDirect();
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
