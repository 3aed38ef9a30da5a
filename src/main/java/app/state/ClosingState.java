package app.state;

import com.six.timapi.TimException;

import app.payment.state.PaymentStateMachine;

/**
 * Entered from IdleState's onRefundReferenced. A response request moves on to ActiveState through
 * onUnused, and timeout, invalid and error responses return to IdleState. The other nine events
 * only call onRefundReferenced.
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
        this.getContext().onAuthorizeReferenced();
        this.getContext().setState(
            new IdleState(
                this.getContext()
            )
        );
    }

    @Override
    public void onResponseRequest() {
        // onUnused is the only context call before ActiveState is installed. If it throws, this
        // state stays current.
        this.getContext().onUnused();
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
        this.getContext().onRefundReferenced();
    }

    @Override
    public void onBalance()
        throws TimException
    {
        this.getContext().onRefundReferenced();
    }

    @Override
    public void onResponseInvalid() {
        this.getContext().onRefundDirect();
        this.getContext().setState(
            new IdleState(
                this.getContext()
            )
        );
    }

    @Override
    public void onResponseError() {
        this.getContext().onAbort();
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
        this.getContext().onRefundReferenced();
    }

    @Override
    public void onCaptureTransaction()
        throws TimException
    {
        this.getContext().onRefundReferenced();
    }

    @Override
    public void onRefundDirect()
        throws TimException
    {
        this.getContext().onRefundReferenced();
    }

    @Override
    public void onRefundReferenced()
        throws TimException
    {
        // Forwards to the context's onRefundReferenced without changing state, so repeating the
        // event that led here does not call onReverse again.
        this.getContext().onRefundReferenced();
    }

    @Override
    public void onAuthorizeReferenced()
        throws TimException
    {
        this.getContext().onRefundReferenced();
    }

    @Override
    public void onAuthorizeDirect()
        throws TimException
    {
        this.getContext().onRefundReferenced();
    }

    @Override
    public void onAuthorizeReferencedCommit()
        throws TimException
    {
        this.getContext().onRefundReferenced();
    }
}
