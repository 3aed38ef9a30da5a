/*
 * Maps each server operation to the path that goes below the base URL. The transaction operations
 * all live under Transaction/, and only the batch close lives under Batch/.
 */
package api;

/**
 * The services of the online payment server, each with its path below the configured base URL.
 */
public enum ServiceEndpoint {
    AUTHORIZE_DIRECT("Transaction/AuthorizeDirect"),
    AUTHORIZE_REFERENCED("Transaction/AuthorizeReferenced"),
    CAPTURE("Transaction/Capture"),
    CANCEL("Transaction/Cancel"),
    REFUND("Transaction/Refund"),
    REFUND_DIRECT("Transaction/RefundDirect"),
    INQUIRE("Transaction/Inquire"),
    ACQUIRE_TRANSACTION("Transaction/AcquireTransaction"),
    BATCH_CLOSE("Batch/Close");

    public final String path;

    ServiceEndpoint(String path) {
        this.path = path;
    }
}
