/*
 * Adds nothing to TransactionResponse; the requested transaction and its means arrive through it.
 */
package app.payment.messages;

import json.Response;

/** The answer to {@link InquireRequest}. */
public class InquireResponse extends TransactionResponse {

    public InquireResponse(Response response) {
        super(response);
    }
}
