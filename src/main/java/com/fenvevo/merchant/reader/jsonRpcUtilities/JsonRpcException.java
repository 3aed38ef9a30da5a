/*
 * An unchecked exception for a failed JSON-RPC request. Whoever throws it sets the code and the
 * network flag after construction.
 */
package com.fenvevo.merchant.reader.jsonRpcUtilities;

/**
 * A JSON-RPC request that failed: on the network ({@link #isIOException()}), with an HTTP error code
 * ({@link #getErrorCode()}), or with an answer that is not valid.
 */
public class JsonRpcException extends RuntimeException {

    /**
     * Boxed so that an unset code stays null, where a plain int would read 0.
     */
    private Integer errorCode;

    /**
     * False unless setIOException(true) is called.
     */
    private boolean ioException;

    public JsonRpcException(String message) {
        super(message);
    }

    public JsonRpcException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Null when the failure has no code. */
    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isIOException() {
        return ioException;
    }

    public void setIOException(boolean ioException) {
        this.ioException = ioException;
    }
}
