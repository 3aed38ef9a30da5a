/*
 * Reads the Date entry through require rather than get, as a TerminalInfo, and exposes it
 * unchanged.
 */
package app.payment.messages;

import app.xml.TerminalInfo;

import json.Response;

/** The answer to {@link CancelRequest}, with the time of the cancellation. */
public class CancelResponse {

    private final TerminalInfo date;

    public CancelResponse(Response response) {
        date = response.require("Date", TerminalInfo.class);
    }

    public TerminalInfo getDate() {
        return date;
    }
}
