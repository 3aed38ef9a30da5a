package app.state;

import com.six.timapi.TimException;

import app.payment.state.PaymentStateMachine;

/**
 * A response request moves on to ActiveState, and timeout, invalid and error responses return to
 * IdleState. The nine remaining events only call the context's actionErrorRequestInProgress and keep this
 * state.
 */
public class BusyState
    extends AbstractState
{

    public BusyState(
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
    public void onResponseRequest() {
        // Same context call as ConnectingState's response handler, but with no actionNotifyTransactionCompleted
        // and a move to ActiveState instead of IdleState.
        this.getContext().actionProcessResponseAuthorizeReferenced();
        this.getContext().setState(
            new ActiveState(
                this.getContext()
            )
        );
    }

    @Override
    public void cancel()
        throws TimException
    {
        // Cancel stays in this state; only the context's actionErrorRequestInProgress is called.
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
