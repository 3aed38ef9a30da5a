/*
 * Adds nothing to TransactionResponse, whose constructor requires a transaction and its payment
 * means.
 */
package app.payment.messages;

import json.Response;

/** The answer to {@link AcquireTransactionRequest}. */
public class AcquireTransactionResponse extends TransactionResponse {

    public AcquireTransactionResponse(Response response) {
        super(response);
    }
}
