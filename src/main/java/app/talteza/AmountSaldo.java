/*
 * Holds a balance parsed from a talteza:AmountSaldo element: the element text becomes the amount,
 * and Currency and Exponent come from attributes. It can only be built from an element, and toXml
 * writes the same three values back.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlType;

public class AmountSaldo extends XmlType
{
    private String currency;
    private Long exponent;
    private Long amountSaldo;

    public AmountSaldo(XmlElement item) {
        this.amountSaldo = 0L;
        this.currency = null;
        this.exponent = null;

        // Empty text gives 0, and non-numeric text makes Long.parseLong throw
        // NumberFormatException.
        this.amountSaldo = !item.getText().isEmpty() ?  Long.parseLong(item.getText()) : 0L;
        if (hasAttribute(item, "Currency")) this.currency = getAttribute(item, "Currency");
        if (hasAttribute(item, "Exponent")) this.exponent = !getAttribute(item, "Exponent").isEmpty() ?  Long.parseLong(getAttribute(item, "Exponent")) : 0L;
    }

    @Override
    public XmlElement toXml() {
        XmlElement doc = new XmlElement("talteza:AmountSaldo");

        // XML Content
        doc.setText(amountSaldo.toString());
        if (currency != null) setAttribute(doc, "Currency", currency);
        if (exponent != null) setAttribute(doc, "Exponent", exponent.toString());

        return doc;
    }
    public String getCurrency() {
        return currency;
    }
    public Long getExponent() {
        return exponent;
    }
    public Long getAmountSaldo() {
        return amountSaldo;
    }
}
