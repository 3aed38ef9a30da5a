/*
 * Reached from the response handlers of RingingState, BusyState, FailedState, ClosingState and
 * SuspendedState. On entry it either starts the capture and hands over to CompletedState at once,
 * or re-arms the timeout and reports completion while it stays current. A timeout sends a cancel
 * and moves to ResponseState. Invalid and error responses return to IdleState, and every new
 * request is answered with actionErrorRequestInProgress.
 */
package app.state;

import com.six.timapi.TimException;

import app.payment.state.PaymentStateMachine;

/**
 * onResponseRequest is not overridden, so a response request in this state reaches AbstractState's
 * IllegalStateException.
 */
public class ActiveState
    extends AbstractState
{

    public ActiveState(
        final PaymentStateMachine context
    ) {
        super(context);
    }

    @Override
    public void onTimeout()
        throws TimException
    {
        // actionCancel runs while this state is still current, before ResponseState is
        // installed.
        this.getContext().actionCancel();
        this.getContext().setState(
            new ResponseState(
                this.getContext()
            )
        );
    }

    @Override
    public void cancel()
        throws TimException
    {
        // The nine events like this one only call the context's actionErrorRequestInProgress and keep this
        // state current.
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
    public void onEnter()
        throws TimException
    {
        // AbstractState.onEnter is empty, so this call has no effect in the shown code.
        super.onEnter();

        // A ready context moves on to CompletedState; otherwise stay here
        if (this.getContext().isReady()) {
            // Capture is started while ActiveState is still current. CompletedState then handles
            // the capture's response, timeout or failure.
            this.getContext().actionCapture();
            this.getContext().setState(
                new CompletedState(
                    this.getContext()
                )
            );
        } else {
            // When the context is not ready, the running timeout is cancelled before the commit
            // timeout is armed, and only then is completion reported. If this timeout fires later,
            // onTimeout sends the cancel.
            this.getContext().actionCancelTimeout();
            this.getContext().actionArmTimeoutCommit();
            this.getContext().actionNotifyTransactionCompleted();
        }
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
