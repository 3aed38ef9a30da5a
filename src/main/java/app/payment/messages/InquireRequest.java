/*
 * Asks by terminal and transaction reference; both can only be set, and an unset reference stays
 * null while terminalId reads 0.
 */
package app.payment.messages;

import app.dto.TransactionRefDto;

import json.Request;

/** Asks for a transaction by its id. */
public class InquireRequest extends Request {

    private long terminalId;
    private TransactionRefDto transactionReference;

    public void setTerminalId(long terminalId) {
        this.terminalId = terminalId;
    }

    public void setTransactionReference(TransactionRefDto transactionReference) {
        this.transactionReference = transactionReference;
    }
}
