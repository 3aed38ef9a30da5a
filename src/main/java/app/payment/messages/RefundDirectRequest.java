/*
 * Built like AuthorizeDirectRequest from a terminal, an amount and a card alias, but the amount is
 * wrapped in AmountRequestDto and there are no authorization options.
 */
package app.payment.messages;

import app.dto.AmountRequestDto;
import app.dto.CardDto;

import json.Request;

/** Pays an amount back to a stored card alias. */
public class RefundDirectRequest extends Request {

    private long terminalId;
    private AmountRequestDto refund;
    private CardDto paymentMeans;

    public void setTerminalId(long terminalId) {
        this.terminalId = terminalId;
    }

    public void setAmount(AmountRequestDto refund) {
        this.refund = refund;
    }

    public void setCard(CardDto paymentMeans) {
        this.paymentMeans = paymentMeans;
    }
}
