/*
 * Ignores the given response entirely, so no entry is required or read.
 */
package app.payment.messages;

import json.Response;

/** The answer to {@link BatchCloseRequest}; it carries nothing beyond its arrival. */
public class BatchCloseResponse {

    public BatchCloseResponse(Response response) {
    }
}
