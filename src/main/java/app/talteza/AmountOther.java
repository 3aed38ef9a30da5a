/*
 * Holds an amount with an optional currency and exponent, and reads from and writes to a
 * talteza:AmountOther element. The amount is the element text, and the currency and exponent are
 * attributes.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlType;

public class AmountOther extends XmlType
{
    private String currency;
    private Long exponent;
    private Long amount;

    public AmountOther()
    {
        this.amount = 0L;
        this.currency = null;
        this.exponent = null;
    }

    /**
     * Starts from the same defaults as the no-argument constructor and then overwrites them from
     * the element, so an absent Currency or Exponent attribute stays null.
     */
    public AmountOther(XmlElement item)
    {
        this.amount = 0L;
        this.currency = null;
        this.exponent = null;

        // An amount of "1500" with Exponent "2" is kept as 1500 and 2, with no scaling applied
        // here, and toXml writes both back unchanged.
        this.amount = !item.getText().isEmpty() ? Long.parseLong(item.getText()) : 0;
        if (hasAttribute(item, "Currency")) this.currency = getAttribute(item, "Currency");
        if (hasAttribute(item, "Exponent")) this.exponent = !getAttribute(item, "Exponent").isEmpty() ? Long.parseLong(getAttribute(item, "Exponent")) : 0;
    }

    @Override
    public XmlElement toXml()
    {
        XmlElement doc = new XmlElement("talteza:AmountOther");

        // XML Content
        doc.setText(amount.toString());
        if (currency != null) setAttribute(doc, "Currency", currency);
        if (exponent != null) setAttribute(doc, "Exponent", exponent.toString());

        return doc;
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

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setExponent(Long exponent) {
        this.exponent = exponent;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }
}
