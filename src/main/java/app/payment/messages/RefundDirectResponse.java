/*
 * Adds nothing to TransactionResponse, whose constructor requires the transaction and its payment
 * means.
 */
package app.payment.messages;

import json.Response;

/** The answer to {@link RefundDirectRequest}. */
public class RefundDirectResponse extends TransactionResponse {

    public RefundDirectResponse(Response response) {
        super(response);
    }
}
