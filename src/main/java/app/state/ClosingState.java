package app.state;

import com.six.timapi.TimException;

import app.payment.state.PaymentStateMachine;

/**
 * Entered from IdleState's onRefundReferenced. A response request moves on to ActiveState through
 * actionProcessResponseRefund, and timeout, invalid and error responses return to IdleState. The other nine events
 * only call actionErrorRequestInProgress.
 */
public class ClosingState
    extends AbstractState
{

    public ClosingState(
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
        // actionProcessResponseRefund is the only context call before ActiveState is installed. If it throws, this
        // state stays current.
        this.getContext().actionProcessResponseRefund();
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
        // Forwards to the context's actionErrorRequestInProgress without changing state, so repeating the
        // event that led here does not call actionRefund again.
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
