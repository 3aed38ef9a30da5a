/*
 * Holds a whole-number amount with an optional currency and exponent, read from an element's text
 * and attributes and written back as a talteza:UnitAmountGross element.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;

public class UnitAmount extends XmlObject {

    private String currency = null;
    private Long exponent = null;
    /**
     * The amount defaults to 0 and both constructors keep it non-null. toElement calls toString on
     * it, so it must stay non-null.
     */
    private Long amount = 0L;

    public UnitAmount() {
        this.amount = Long.valueOf(0L);
        this.currency = null;
        this.exponent = null;
    }

    public UnitAmount(XmlElement ele) {

        this.amount = Long.valueOf(0L);
        this.currency = null;
        this.exponent = null;
        // An element with no text is read as amount 0. Text "1250" gives 1250, and non-digit text
        // makes Long.parseLong throw NumberFormatException.
        this.amount = (!ele.getText().isEmpty() ? Long.parseLong(ele.getText()) : 0L);
        if (this.hasAttribute(ele, "Currency")) this.currency = this.getAttribute(ele, "Currency");
        // Exponent follows the same empty-means-0 rule but stays null when the attribute is
        // absent. In that case no Exponent attribute is written.
        if (this.hasAttribute(ele, "Exponent")) this.exponent = (!this.getAttribute(ele, "Exponent").isEmpty() ? Long.parseLong(this.getAttribute(ele, "Exponent")) : 0L);

    }

    public String getCurrency() {
        return this.currency;
    }

    public Long getExponent() {
        return this.exponent;
    }

    public Long getAmount() {
        return this.amount;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

    public void setExponent(Long value) {
        this.exponent = value;
    }

    public void setAmount(Long value) {
        this.amount = value;
    }

    @Override
    public XmlElement toElement() {
        // Always writes the tag talteza:UnitAmountGross, whatever tag the instance was parsed from.
        XmlElement ele = new XmlElement("talteza:UnitAmountGross");

        ele.setText(this.amount.toString());
        if (this.currency != null) setAttribute(ele, "Currency", this.currency);
        if (this.exponent != null) setAttribute(ele, "Exponent", this.exponent.toString());

        return ele;
    }

}
