package app.state;

import com.six.timapi.TimException;

import app.payment.state.PaymentStateMachine;

/**
 * Timeout, response request, invalid and error responses end in a new IdleState. The nine
 * remaining events only call the context's onRefundReferenced and keep this state current.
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
        // onAuthorizeReferenced.
        this.getContext().onAuthorizeReferenced();
        this.getContext().setState(
            new IdleState(
                this.getContext()
            )
        );
    }

    @Override
    public void onResponseRequest() {
        // onAuthorizeReferencedCommit runs before onAuthorizeDirect. Both complete before
        // IdleState is installed, so an exception from either leaves this state current.
        this.getContext().onAuthorizeReferencedCommit();
        this.getContext().onAuthorizeDirect();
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
