/*
 * Waits for the referenced authorization that IdleState's onAuthorizeReferenced sent through
 * actionAuthorizeReferenced. The response is processed and reported as a finished transaction
 * right here, without passing through ActiveState, so no capture follows from this state. Timeout,
 * invalid and error responses run one reporting action each and also return to IdleState.
 */
package app.state;

import com.six.timapi.TimException;

import app.payment.state.PaymentStateMachine;

/**
 * Every event that changes state here returns to IdleState. The nine events that do not change
 * state only call the context's actionErrorRequestInProgress.
 */
public class ConnectingState
    extends AbstractState
{

    /**
     * Only passes the context to AbstractState. onEnter and onExit are inherited and do nothing.
     */
    public ConnectingState(
        final PaymentStateMachine context
    ) {
        super(context);
    }

    @Override
    public void onTimeout() {
        // A timeout is reported through actionErrorTimeout alone. No response is processed and no
        // completion notice is sent.
        this.getContext().actionErrorTimeout();
        this.getContext().setState(
            new IdleState(
                this.getContext()
            )
        );
    }

    @Override
    public void onResponseRequest() {
        // actionProcessResponseAuthorizeReferenced runs before actionNotifyTransactionCompleted. BusyState also calls actionProcessResponseAuthorizeReferenced, but moves to
        // ActiveState, while this handler goes back to IdleState.
        this.getContext().actionProcessResponseAuthorizeReferenced();
        // Completion is reported only if actionProcessResponseAuthorizeReferenced returned without
        // an exception. Otherwise ConnectingState stays current and no notice is sent.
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
        // A cancel during the referenced authorization is rejected rather than acted on. The
        // machine keeps waiting for the response or a timeout.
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
        // An error response calls actionProcessResponseError, whereas an invalid one calls actionErrorRequestFailed. Both then
        // return to IdleState.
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
        // A second referenced authorization is rejected here, so actionAuthorizeReferenced is not
        // called again while this request is pending.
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
        // The commit variant, which from IdleState calls the same actionAuthorizeReferenced but
        // leads to BusyState, is also rejected while this request is pending.
        this.getContext().actionErrorRequestInProgress();
    }
}
