package app.state;

import com.six.timapi.TimException;

import app.payment.state.PaymentStateMachine;

/**
 * Entered from IdleState's onBalance. Every state change here returns to IdleState. The nine
 * events that do not change state only call the context's onRefundReferenced, and onBalance itself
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
        this.getContext().onAuthorizeReferenced();
        this.getContext().setState(
            new IdleState(
                this.getContext()
            )
        );
    }

    @Override
    public void onResponseRequest() {
        // Unlike a timeout, a response request returns to IdleState through onCancelled rather
        // than onAuthorizeReferenced.
        this.getContext().onCancelled();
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
        this.getContext().onRefundReferenced();
    }

    @Override
    public void onBalance()
        throws TimException
    {
        // A second balance request while in this state does not reach the context's onBalance
        // again; it calls onRefundReferenced.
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
