/*
 * Names the transaction to cancel by reference only; unlike most requests, it carries no terminal
 * id.
 */
package app.payment.messages;

import app.dto.TransactionRefDto;

import json.Request;

/** Cancels an authorized transaction that is not booked yet. */
public class CancelRequest extends Request {

    private TransactionRefDto transactionReference;

    public void setTransactionReference(TransactionRefDto transactionReference) {
        this.transactionReference = transactionReference;
    }
}
