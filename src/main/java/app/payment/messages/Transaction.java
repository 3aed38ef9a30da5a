/*
 * Id and status have getters only, while amount and date also have setters, so those two can be
 * replaced on a transaction already received; each field is null until it is filled.
 */
package app.payment.messages;

import app.dto.AmountDto;
import app.xml.TerminalInfo;

/** A transaction as the online payment server reports it. */
public class Transaction {

    private String id;
    private String status;
    private AmountDto amount;
    private TerminalInfo date;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public AmountDto getAmount() {
        return amount;
    }

    public void setAmount(AmountDto amount) {
        this.amount = amount;
    }

    public TerminalInfo getDate() {
        return date;
    }

    public void setDate(TerminalInfo date) {
        this.date = date;
    }
}
