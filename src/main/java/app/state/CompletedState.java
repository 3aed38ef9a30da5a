package app.state;

import com.six.timapi.TimException;

import app.payment.state.PaymentStateMachine;

/**
 * Entered from ActiveState's onEnter when the context is ready. Every state change here returns to
 * IdleState. The nine other events only call the context's onRefundReferenced.
 */
public class CompletedState
    extends AbstractState
{

    public CompletedState(
        final PaymentStateMachine context
    ) {
        super(context);
    }

    @Override
    public void onTimeout() {
        // A timeout skips onConfirm and returns to IdleState through onAuthorizeReferenced.
        this.getContext().onAuthorizeReferenced();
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
        // onConfirm runs before onAuthorizeDirect. If either throws, IdleState is not installed.
        this.getContext().onConfirm();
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
