/*
 * Carries only the terminal id, which reads 0 if it is never set.
 */
package app.payment.messages;

import json.Request;

/** Closes the terminal's batch of booked transactions (end of day). */
public class BatchCloseRequest extends Request {

    private long terminalId;

    public void setTerminalId(long terminalId) {
        this.terminalId = terminalId;
    }
}
