/*
 * Fallback state that does not extend AbstractState but repeats its null check and logger naming.
 * Every event handler throws IllegalStateException, including cancel and onBalance. None of them
 * declares TimException. Entering it reports a failed request through the context and installs
 * IdleState at once.
 */
package app.state;

import java.util.logging.Logger;

import app.config.Terminal;
import app.payment.state.PaymentState;
import app.payment.state.PaymentStateMachine;

// State that moves to IdleState on enter and rejects all other events
public class DefaultState
    implements PaymentState
{

    // Use protected to work on subclass level
    protected Logger logger = null;

    // State context
    private final PaymentStateMachine context;

    public DefaultState(
        final PaymentStateMachine context
    ) {
        // A null context is rejected before the logger is built, because the logger name is read
        // through context.getState().
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        this.context = context;
        // The logger name is built as in AbstractState: the current state's logger name plus this
        // package name with the Terminal.PACKAGE_NAME prefix length cut off.
        this.logger = Logger.getLogger(
            context.getState().getLoggerName() +
            this.getClass().getPackage().getName().substring(
                Terminal.PACKAGE_NAME.length()
            )
        );
    }

    @Override
    public void cancel() {
        // Unlike in the AbstractState subclasses, cancel here throws instead of calling
        // actionErrorRequestInProgress.
        throw new IllegalStateException("...");
    }

    @Override
    public void onTimeout() {
        throw new IllegalStateException("...");
    }

    @Override
    public void onResponseRequest() {
        throw new IllegalStateException("...");
    }

    @Override
    public void onBalance() {
        throw new IllegalStateException("...");
    }

    /**
     * Apart from onEnter, this is the only event handler that does not throw. Leaving this state
     * has no side effect.
     */
    @Override
    public void onExit() {
    }

    @Override
    public void onResponseInvalid() {
        throw new IllegalStateException("...");
    }

    @Override
    public void onResponseError() {
        throw new IllegalStateException("...");
    }

    public PaymentStateMachine getContext() {
        return this.context;
    }

    /**
     * The context's actionErrorRequestFailed runs while this state is still current. Only afterwards is it
     * replaced by a new IdleState.
     */
    @Override
    public void onEnter() {
        this.getContext().actionErrorRequestFailed();
        this.getContext().setState(
            new IdleState(
                this.getContext()
            )
        );
    }

    @Override
    public void onAuthorizeDirectCommit() {
        throw new IllegalStateException("...");
    }

    @Override
    public void onCaptureTransaction() {
        throw new IllegalStateException("...");
    }

    @Override
    public void onRefundDirect() {
        throw new IllegalStateException("...");
    }

    @Override
    public void onRefundReferenced() {
        throw new IllegalStateException("...");
    }

    @Override
    public void onAuthorizeReferenced() {
        throw new IllegalStateException("...");
    }

    @Override
    public void onAuthorizeDirect() {
        throw new IllegalStateException("...");
    }

    @Override
    public void onAuthorizeReferencedCommit() {
        throw new IllegalStateException("...");
    }

    @Override
    public String toString() {
        return this.getClass().getCanonicalName();
    }
}
