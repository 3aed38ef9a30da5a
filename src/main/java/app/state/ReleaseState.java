package app.state;

import com.six.timapi.TimException;

import app.payment.state.PaymentStateMachine;

/**
 * Entered from IdleState on cancel. A response request moves on to TransferState, and timeout,
 * invalid and error responses return to IdleState. The other nine events only call
 * onRefundReferenced.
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
        // Three context calls run in this order before TransferState is installed: onSettle,
        // onEnter, onResponseInvalid. An exception from any of them leaves this state current.
        this.getContext().onSettle();
        this.getContext().onEnter();
        this.getContext().onResponseInvalid();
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
        // Cancelling again from here does not repeat IdleState's onClose; it calls
        // onRefundReferenced.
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
