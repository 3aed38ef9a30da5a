/*
 * Starting point for each request. Each request event calls one context action that sends it, then
 * installs the state that waits for its response. Cancel and capture both begin with
 * actionTransactionLookup but lead to ReleaseState and FailedState. Direct authorization leads to
 * DialingState, or RingingState for the commit variant, and referenced authorization leads to
 * ConnectingState or BusyState. Refunds lead to SuspendedState or ClosingState, and balance runs
 * actionBatchClose and goes to HoldState. Timeout and response events are not overridden, so they
 * throw IllegalStateException from AbstractState.
 */
package app.state;

import com.six.timapi.TimException;

import app.payment.state.PaymentStateMachine;

public class IdleState
    extends AbstractState
{

    public IdleState(
        final PaymentStateMachine context
    ) {
        super(context);
    }

    @Override
    public void cancel()
        throws TimException
    {
        // Each action here runs before setState. If it throws, IdleState stays current and no
        // waiting state is installed.
        this.getContext().actionTransactionLookup();
        this.getContext().setState(
            new ReleaseState(
                this.getContext()
            )
        );
    }

    @Override
    public void onBalance()
        throws TimException
    {
        this.getContext().actionBatchClose();
        this.getContext().setState(
            new HoldState(
                this.getContext()
            )
        );
    }

    @Override
    public void onEnter()
        throws TimException
    {
        // The base onEnter does nothing. After it, the context's actionCancelTimeout and
        // actionClearData run in that order, and the state is not changed.
        super.onEnter();
        this.getContext().actionCancelTimeout();
        this.getContext().actionClearData();
    }

    @Override
    public void onAuthorizeDirectCommit()
        throws TimException
    {
        // This is the same actionAuthorizeDirect as in onAuthorizeDirect, and only the next state
        // differs. RingingState goes on to ActiveState and capture, while DialingState returns to
        // IdleState.
        this.getContext().actionAuthorizeDirect();
        this.getContext().setState(
            new RingingState(
                this.getContext()
            )
        );
    }

    @Override
    public void onCaptureTransaction()
        throws TimException
    {
        // Capture starts as a lookup. The capture itself happens later in ActiveState, after
        // FailedState has checked that the transaction is capturable.
        this.getContext().actionTransactionLookup();
        this.getContext().setState(
            new FailedState(
                this.getContext()
            )
        );
    }

    @Override
    public void onRefundDirect()
        throws TimException
    {
        // A direct refund and a referenced refund both reach ActiveState once their response is
        // processed.
        this.getContext().actionRefundDirect();
        this.getContext().setState(
            new SuspendedState(
                this.getContext()
            )
        );
    }

    @Override
    public void onRefundReferenced()
        throws TimException
    {
        this.getContext().actionRefund();
        this.getContext().setState(
            new ClosingState(
                this.getContext()
            )
        );
    }

    @Override
    public void onAuthorizeReferenced()
        throws TimException
    {
        this.getContext().actionAuthorizeReferenced();
        this.getContext().setState(
            new ConnectingState(
                this.getContext()
            )
        );
    }

    @Override
    public void onAuthorizeDirect()
        throws TimException
    {
        this.getContext().actionAuthorizeDirect();
        this.getContext().setState(
            new DialingState(
                this.getContext()
            )
        );
    }

    @Override
    public void onAuthorizeReferencedCommit()
        throws TimException
    {
        // The same actionAuthorizeReferenced as in onAuthorizeReferenced, but BusyState moves on
        // to ActiveState, while ConnectingState ends in IdleState.
        this.getContext().actionAuthorizeReferenced();
        this.getContext().setState(
            new BusyState(
                this.getContext()
            )
        );
    }
}
