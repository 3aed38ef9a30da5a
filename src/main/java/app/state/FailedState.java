/*
 * Follows the transaction lookup that IdleState's onCaptureTransaction starts. It checks that the
 * looked-up transaction can be captured before handing it to ActiveState, whose onEnter captures
 * it once the context is ready. Timeout, invalid and error responses report failure and return to
 * IdleState with no capture attempted. Other requests are rejected while the lookup is pending.
 */
package app.state;

import com.six.timapi.TimException;

import app.payment.state.PaymentStateMachine;

/**
 * Entered from IdleState's onCaptureTransaction. A response request moves on to ActiveState, and
 * timeout, invalid and error responses return to IdleState. The nine other events only call
 * actionErrorRequestInProgress.
 */
public class FailedState
    extends AbstractState
{

    public FailedState(
        final PaymentStateMachine context
    ) {
        super(context);
    }

    @Override
    public void onTimeout() {
        // A timeout is reported through actionErrorTimeout alone, and the lookup result is never
        // processed.
        this.getContext().actionErrorTimeout();
        this.getContext().setState(
            new IdleState(
                this.getContext()
            )
        );
    }

    @Override
    public void onResponseRequest() {
        // actionProcessResponseTransactionLookup runs before actionCheckTransactionCapturable. ActiveState is installed only after both return.
        this.getContext().actionProcessResponseTransactionLookup();
        // The capturable check decides whether the flow reaches ActiveState's actionCapture at
        // all. An exception here stops the capture path and leaves FailedState current.
        this.getContext().actionCheckTransactionCapturable();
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
        // IdleState turns cancel into its own lookup-and-release path. While this lookup is
        // pending, cancel is rejected instead.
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
        // An invalid lookup response is reported with actionErrorRequestFailed, and no capture is
        // attempted.
        this.getContext().actionErrorRequestFailed();
        this.getContext().setState(
            new IdleState(
                this.getContext()
            )
        );
    }

    @Override
    public void onResponseError() {
        // An error response goes to actionProcessResponseError. The machine then returns to
        // IdleState without checking or capturing anything.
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
        // A repeated capture here does not reach the context's actionTransactionLookup as it does in IdleState; it
        // calls actionErrorRequestInProgress.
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
