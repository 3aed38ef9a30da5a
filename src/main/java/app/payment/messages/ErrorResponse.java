/*
 * Collects the description of a failed request from the response's named entries into final fields
 * at construction, then only hands them out. Every entry is read with get, not require, so the
 * constructor accepts a response that lacks any of them, including ErrorName.
 */
package app.payment.messages;

import java.util.List;

import json.Response;

/**
 * The answer of the online payment server to a request that failed: the error's name and message,
 * and, where the server gives them, the transaction, what the caller should do (behavior), the
 * processor's answer and details.
 */
public class ErrorResponse {

    private final String errorName;
    private final String errorMessage;
    private final String transactionId;
    private final String behavior;
    private final String processorName;
    private final String processorResult;
    private final String processorMessage;
    /**
     * Read as a raw List, so the element type of the details is not fixed here and callers must
     * check each element.
     */
    private final List errorDetail;

    public ErrorResponse(Response response) {
        // Keys must match the response's capitalised entry names exactly; a key spelled
        // differently leaves its field with whatever get returns for a missing entry.
        errorName = response.get("ErrorName", String.class);
        errorMessage = response.get("ErrorMessage", String.class);
        transactionId = response.get("TransactionId", String.class);
        behavior = response.get("Behavior", String.class);
        processorName = response.get("ProcessorName", String.class);
        processorResult = response.get("ProcessorResult", String.class);
        processorMessage = response.get("ProcessorMessage", String.class);
        errorDetail = response.get("ErrorDetail", List.class);
    }

    public String getErrorName() {
        return errorName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getBehavior() {
        return behavior;
    }

    public String getProcessorName() {
        return processorName;
    }

    public String getProcessorResult() {
        return processorResult;
    }

    public String getProcessorMessage() {
        return processorMessage;
    }

    public List getErrorDetail() {
        return errorDetail;
    }
}
