/*
 * Write-only request body: the terminal and the token to look up are set before sending, and
 * terminalId reads 0 until set.
 */
package app.payment.messages;

import json.Request;

/** Asks for the transaction that a token stands for. */
public class AcquireTransactionRequest extends Request {

    private long terminalId;
    private String token;

    public void setTerminalId(long terminalId) {
        this.terminalId = terminalId;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
