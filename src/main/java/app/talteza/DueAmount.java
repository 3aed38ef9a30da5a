/*
 * Reads and writes a talteza:AmountDue element. Its text is an integer amount, and its optional
 * Currency and Exponent attributes stay null when absent. toElement skips null attributes but
 * always writes the amount.
 */
package app.talteza;

import app.xml.ReadyState;
import app.xml.XmlElement;

public class DueAmount extends ReadyState {
    private Long amount;
    private String currency;
    private Long exponent;

    public DueAmount(XmlElement xmlElement) {
        this.amount = 0L;
        this.currency = null;
        this.exponent = null;
        // Empty text becomes 0, and non-numeric text makes Long.parseLong throw
        // NumberFormatException.
        this.amount = Long.valueOf(!xmlElement.getText().isEmpty() ? Long.parseLong(xmlElement.getText()) : 0);
        if (hasAttribute(xmlElement, "Currency")) {
            this.currency = getAttribute(xmlElement, "Currency");
        }
        if (hasAttribute(xmlElement, "Exponent")) {
            // An empty Exponent becomes 0, so it is written back as "0" rather than dropped.
            this.exponent = Long.valueOf(!getAttribute(xmlElement, "Exponent").isEmpty() ? Long.parseLong(getAttribute(xmlElement, "Exponent")) : 0);
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:AmountDue");
        xmlElement.setText(this.amount.toString());
        if (this.currency != null) {
            setAttribute(xmlElement, "Currency", this.currency);
        }
        if (this.exponent != null) {
            setAttribute(xmlElement, "Exponent", this.exponent.toString());
        }
        return xmlElement;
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
}
