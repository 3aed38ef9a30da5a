/*
 * Reads the Status entry with require, as a plain String, unlike ErrorResponse, which reads every
 * entry with get.
 */
package app.payment.messages;

import json.Response;

/** The answer to {@link CaptureRequest}, with the status of the capture. */
public class CaptureResponse {

    private final String status;

    public CaptureResponse(Response response) {
        status = response.require("Status", String.class);
    }

    public String getStatus() {
        return status;
    }
}
