/*
 * Assembled through setters from a terminal, an amount and a card alias; the options are reached
 * through getOptions rather than replaced.
 */
package app.payment.messages;

import app.dto.CardDto;
import app.dto.PaymentAmountDto;

import json.Request;

/** Authorizes a payment with a stored card alias. */
public class AuthorizeDirectRequest extends Request {

    private long terminalId;
    private PaymentAmountDto payment;
    private CardDto paymentMeans;
    /**
     * Final and created with the request, so getOptions never returns null and callers change the
     * options in place.
     */
    private final AuthorizationOptions options = new AuthorizationOptions();

    public void setTerminalId(long terminalId) {
        this.terminalId = terminalId;
    }

    public void setAmount(PaymentAmountDto payment) {
        this.payment = payment;
    }

    public void setCard(CardDto paymentMeans) {
        this.paymentMeans = paymentMeans;
    }

    public AuthorizationOptions getOptions() {
        return options;
    }
}
