package app.state;

import com.six.timapi.TimException;

import app.payment.state.PaymentStateMachine;

/**
 * Entered from IdleState's onBalance. Every state change here returns to IdleState. The nine
 * events that do not change state only call the context's actionErrorRequestInProgress, and onBalance itself
 * is one of them.
 */
public class HoldState
    extends AbstractState
{

    public HoldState(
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
        // Unlike a timeout, a response request returns to IdleState through actionProcessResponseBatchClose rather
        // than actionErrorTimeout.
        this.getContext().actionProcessResponseBatchClose();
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
        // A second balance request while in this state does not reach the context's actionBatchClose
        // again; it calls actionErrorRequestInProgress.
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
