/*
 * Adds nothing to TransactionResponse, which requires a transaction and payment means.
 */
package app.payment.messages;

import json.Response;

/** The answer to {@link RefundRequest}. */
public class RefundResponse extends TransactionResponse {

    public RefundResponse(Response response) {
        super(response);
    }
}
