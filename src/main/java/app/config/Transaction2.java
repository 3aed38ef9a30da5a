/*
 * A mutable transaction that is built up step by step: setters fill label, reference, amount, tip
 * and payment type, and the line item and note lists are filled through their getters.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

public class Transaction2 {

    /**
     * Returns the live list, so callers add notes to it directly; getLineItems works the same way.
     */
    public List getNotes() {
        return notes;
    }

    public List getLineItems() {
        return lineItems;
    }

    public void setAmount(Money amount) {
        this.amount = amount;
    }

    public void setTip(Money tip) {
        this.tip = tip;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPaymentType(PaymentType2 paymentType) {
        this.paymentType = paymentType;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    private String label = null;
    private String reference = null;
    private Money amount = null;
    private PaymentType2 paymentType = null;
    private Money tip = null;
    private List lineItems = new ArrayList<>();
    private List notes = new ArrayList<>();
}
