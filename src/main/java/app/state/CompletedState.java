/*
 * Waits for the outcome of the capture that ActiveState started with actionCapture. A successful
 * response is processed and reported before the machine returns to IdleState. Timeout, invalid and
 * error responses each run their one context action and also return there. New requests do not
 * change the state.
 */
package app.state;

import com.six.timapi.TimException;

import app.payment.state.PaymentStateMachine;

/**
 * Entered from ActiveState's onEnter when the context is ready. Every state change here returns to
 * IdleState. The nine other events only call the context's actionErrorRequestInProgress.
 */
public class CompletedState
    extends AbstractState
{

    /**
     * Only passes the context to AbstractState, which rejects null and sets the logger. onEnter is
     * inherited and empty, so entering this state sends nothing by itself.
     */
    public CompletedState(
        final PaymentStateMachine context
    ) {
        super(context);
    }

    @Override
    public void onTimeout() {
        // A timeout skips actionProcessResponseCapture and returns to IdleState through actionErrorTimeout.
        this.getContext().actionErrorTimeout();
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
        // actionProcessResponseCapture runs before actionNotifyTransactionCompleted. If either throws, IdleState is not installed.
        this.getContext().actionProcessResponseCapture();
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
        // Cancel cannot abort the pending capture from here. It is rejected through
        // actionErrorRequestInProgress, and the capture response is still awaited.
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
        // An invalid response calls actionErrorRequestFailed, and no completion notice is sent
        // before IdleState is installed.
        this.getContext().actionErrorRequestFailed();
        this.getContext().setState(
            new IdleState(
                this.getContext()
            )
        );
    }

    @Override
    public void onResponseError() {
        // The error response is handed to actionProcessResponseError. IdleState is installed only
        // after that call returns.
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
