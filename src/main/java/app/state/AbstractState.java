/*
 * Base for the payment states. It keeps the state machine context and builds a logger from it.
 * Timeout, response request, invalid and error responses throw IllegalStateException unless a
 * subclass overrides them. onEnter and onExit do nothing, and cancel, onBalance and the request
 * events are left for each subclass to implement.
 */
package app.state;

import com.six.timapi.TimException;

import java.util.logging.Logger;

import app.config.Terminal;
import app.payment.state.PaymentState;
import app.payment.state.PaymentStateMachine;

// Default state implementation
public abstract class AbstractState
    implements PaymentState
{
    // Use protected to work on subclass level
    protected Logger logger = null;

    // State context
    private final PaymentStateMachine context;

    public AbstractState(
        final PaymentStateMachine context
    ) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        this.context = context;
        // The logger name joins the logger name of the context's current state with this class's
        // package name after its first Terminal.PACKAGE_NAME.length() characters. A package name
        // shorter than that prefix makes substring throw StringIndexOutOfBoundsException.
        this.logger = Logger.getLogger(
            context.getState().getLoggerName() +
            this.getClass().getPackage().getName().substring(
                Terminal.PACKAGE_NAME.length()
            )
        );
    }

    @Override
    public void onTimeout()
        throws TimException
    {
        throw new IllegalStateException("...");
    }

    @Override
    public void onResponseRequest()
        throws TimException
    {
        throw new IllegalStateException("...");
    }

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

    @Override
    public void onEnter()
        throws TimException
    {
    }

    @Override
    public String toString() {
        return this.getClass().getCanonicalName();
    }

}
