/*
 * Models a talteza:AmountDiscount element: an integer amount as text, with optional Currency,
 * Exponent and DiscountId attributes. An instance can be parsed from an element, or built empty
 * and filled through setters before toElement writes it. Null attributes are left out of the
 * output, but the amount is always written.
 */
package app.talteza;

import app.xml.ReadyState;
import app.xml.XmlElement;

public class DiscountAmount extends ReadyState {
    private Long amount;
    private String currency;
    private String discountId;
    private Long exponent;

    /**
     * Starts with amount 0 and every attribute null, so toElement on a fresh instance writes just
     * the text 0.
     */
    public DiscountAmount() {
        this.amount = 0L;
        this.currency = null;
        this.exponent = null;
        this.discountId = null;
    }

    public DiscountAmount(XmlElement xmlElement) {
        this.amount = 0L;
        this.currency = null;
        this.exponent = null;
        this.discountId = null;
        // Empty text reads as 0. Non-numeric text makes Long.parseLong throw NumberFormatException
        // out of this constructor.
        this.amount = Long.valueOf(!xmlElement.getText().isEmpty() ? Long.parseLong(xmlElement.getText()) : 0);
        if (hasAttribute(xmlElement, "Currency")) {
            this.currency = getAttribute(xmlElement, "Currency");
        }
        if (hasAttribute(xmlElement, "Exponent")) {
            // An empty Exponent attribute becomes 0, while a missing one stays null and is omitted
            // on output.
            this.exponent = Long.valueOf(!getAttribute(xmlElement, "Exponent").isEmpty() ? Long.parseLong(getAttribute(xmlElement, "Exponent")) : 0);
        }
        if (hasAttribute(xmlElement, "DiscountId")) {
            this.discountId = getAttribute(xmlElement, "DiscountId");
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:AmountDiscount");
        // Written without a null check. Both constructors set amount to a number, and otherwise it
        // changes only through setAmount.
        xmlElement.setText(this.amount.toString());
        if (this.currency != null) {
            setAttribute(xmlElement, "Currency", this.currency);
        }
        if (this.exponent != null) {
            setAttribute(xmlElement, "Exponent", this.exponent.toString());
        }
        if (this.discountId != null) {
            setAttribute(xmlElement, "DiscountId", this.discountId);
        }
        return xmlElement;
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getDiscountId() {
        return this.discountId;
    }

    public Long getExponent() {
        return this.exponent;
    }

    public Long getAmount() {
        return this.amount;
    }

    public void setCurrency(String str) {
        this.currency = str;
    }

    public void setDiscountId(String str) {
        this.discountId = str;
    }

    public void setExponent(Long l) {
        this.exponent = l;
    }

    public void setAmount(Long l) {
        this.amount = l;
    }
}
