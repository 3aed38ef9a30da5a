/*
 * Adds nothing to TransactionResponse, whose constructor requires the transaction and its payment
 * means.
 */
package app.payment.messages;

import json.Response;

/** The answer to {@link AuthorizeReferencedRequest}. */
public class AuthorizeReferencedResponse extends TransactionResponse {

    public AuthorizeReferencedResponse(Response response) {
        super(response);
    }
}
