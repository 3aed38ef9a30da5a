/*
 * Adds nothing to TransactionResponse, whose constructor requires the transaction and its payment
 * means.
 */
package app.payment.messages;

import json.Response;

/** The answer to {@link AuthorizeDirectRequest}. */
public class AuthorizeDirectResponse extends TransactionResponse {

    public AuthorizeDirectResponse(Response response) {
        super(response);
    }
}
