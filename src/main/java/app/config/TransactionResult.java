/*
 * Immutable pairing of a Terminal result with a TimException and an EcrCommand status, all fixed
 * at construction. Getters expose the result and the exception; status has no getter, and the
 * class has no toString of its own.
 */
package app.config;

import app.model.EcrCommand;
import com.six.timapi.TimException;

/**
 * Result of a terminal request
 */
public class TransactionResult {
    private final Terminal result;
    private final TimException exception;
    private final EcrCommand status;

    public TransactionResult(Terminal result, TimException exception, EcrCommand status)
    {
        this.result = result;
        this.exception = exception;
        this.status = status;
    }

    /**
     * Exception.
     */
    public TimException getException() {
        return exception;
    }

    /**
     * Terminal
     */
    public Terminal getResult() {
        return result;
    }
}
