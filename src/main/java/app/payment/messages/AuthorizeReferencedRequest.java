/*
 * Built like the direct authorization but names an earlier transaction instead of a card; the
 * reference can be read back after it is set.
 */
package app.payment.messages;

import app.dto.PaymentAmountDto;
import app.dto.TransactionRefDto;

import json.Request;

/** Authorizes a payment with the card of an earlier transaction. */
public class AuthorizeReferencedRequest extends Request {

    private long terminalId;
    private PaymentAmountDto payment;
    /**
     * Null until setTransactionReference is called.
     */
    private TransactionRefDto transactionReference;
    /**
     * Created with the request and final, so getOptions never returns null; purchase or
     * reservation options are set on the object it returns.
     */
    private final AuthorizationOptions options = new AuthorizationOptions();

    public void setTerminalId(long terminalId) {
        this.terminalId = terminalId;
    }

    public void setAmount(PaymentAmountDto payment) {
        this.payment = payment;
    }

    public void setTransactionReference(TransactionRefDto transactionReference) {
        this.transactionReference = transactionReference;
    }

    public TransactionRefDto getTransactionReference() {
        return transactionReference;
    }

    public AuthorizationOptions getOptions() {
        return options;
    }
}
