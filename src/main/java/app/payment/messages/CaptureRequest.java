/*
 * Names the authorized transaction to book and, optionally, an amount, which can be read back
 * after it is set.
 */
package app.payment.messages;

import app.dto.AmountDto;
import app.dto.TransactionRefDto;

import json.Request;

/** Books an authorized transaction, with the amount to book if it differs. */
public class CaptureRequest extends Request {

    private TransactionRefDto transactionReference;
    /**
     * Stays null unless set, which is the case where the amount to book does not differ.
     */
    private AmountDto amount;

    public void setTransactionReference(TransactionRefDto transactionReference) {
        this.transactionReference = transactionReference;
    }

    public void setAmount(AmountDto amount) {
        this.amount = amount;
    }

    public AmountDto getAmount() {
        return amount;
    }
}
