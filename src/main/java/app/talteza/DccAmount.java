/*
 * Holds a currency-converted amount. The element's text is the amount, and six optional attributes
 * give currency, exponent, rate, rate exponent, markup and markup exponent. The constructor parses
 * the text and each attribute that is present. toElement rebuilds a talteza:AmountDcc element,
 * always writing the amount as text and writing each attribute only when its field is non-null.
 * Each value and its exponent are stored as separate raw integers, and this class does no scaling.
 */
package app.talteza;

import app.xml.ReadyState;
import app.xml.XmlElement;

public class DccAmount extends ReadyState {
    private Long amount;
    private String currency;
    private Long exponent;
    private Long rate;
    private Long rateExponent;
    private Long markup;
    private Long markupExponent;

    public DccAmount(XmlElement xmlElement) {
        // amount is set to 0 first and then overwritten from the text. Unlike the attribute
        // fields, it is therefore never null after construction.
        this.amount = 0L;
        this.currency = null;
        this.exponent = null;
        this.rate = null;
        this.rateExponent = null;
        this.markup = null;
        this.markupExponent = null;
        // Empty text gives 0. Non-numeric text such as "12.50" makes Long.parseLong throw
        // NumberFormatException, which propagates out of the constructor.
        this.amount = Long.valueOf(!xmlElement.getText().isEmpty() ? Long.parseLong(xmlElement.getText()) : 0);
        if (hasAttribute(xmlElement, "Currency")) {
            this.currency = getAttribute(xmlElement, "Currency");
        }
        if (hasAttribute(xmlElement, "Exponent")) {
            // Every numeric attribute follows the same rule: present but empty becomes 0, and
            // absent stays null. So Exponent="" is written back as Exponent="0", while a missing
            // Exponent stays missing.
            this.exponent = Long.valueOf(!getAttribute(xmlElement, "Exponent").isEmpty() ? Long.parseLong(getAttribute(xmlElement, "Exponent")) : 0);
        }
        if (hasAttribute(xmlElement, "Rate")) {
            this.rate = Long.valueOf(!getAttribute(xmlElement, "Rate").isEmpty() ? Long.parseLong(getAttribute(xmlElement, "Rate")) : 0);
        }
        if (hasAttribute(xmlElement, "RateExponent")) {
            this.rateExponent = Long.valueOf(!getAttribute(xmlElement, "RateExponent").isEmpty() ? Long.parseLong(getAttribute(xmlElement, "RateExponent")) : 0);
        }
        if (hasAttribute(xmlElement, "Markup")) {
            this.markup = Long.valueOf(!getAttribute(xmlElement, "Markup").isEmpty() ? Long.parseLong(getAttribute(xmlElement, "Markup")) : 0);
        }
        if (hasAttribute(xmlElement, "MarkupExponent")) {
            this.markupExponent = Long.valueOf(!getAttribute(xmlElement, "MarkupExponent").isEmpty() ? Long.parseLong(getAttribute(xmlElement, "MarkupExponent")) : 0);
        }
    }

    @Override
    public XmlElement toElement() {
        // No xmlns is declared here. The talteza: prefix only resolves once this element sits under
        // a root that declares it.
        XmlElement xmlElement = new XmlElement("talteza:AmountDcc");
        // This needs no null check because the constructor always assigns amount a number.
        xmlElement.setText(this.amount.toString());
        if (this.currency != null) {
            setAttribute(xmlElement, "Currency", this.currency);
        }
        if (this.exponent != null) {
            setAttribute(xmlElement, "Exponent", this.exponent.toString());
        }
        if (this.rate != null) {
            setAttribute(xmlElement, "Rate", this.rate.toString());
        }
        if (this.rateExponent != null) {
            setAttribute(xmlElement, "RateExponent", this.rateExponent.toString());
        }
        if (this.markup != null) {
            setAttribute(xmlElement, "Markup", this.markup.toString());
        }
        if (this.markupExponent != null) {
            setAttribute(xmlElement, "MarkupExponent", this.markupExponent.toString());
        }
        return xmlElement;
    }

    public String getCurrency() {
        return this.currency;
    }

    public Long getExponent() {
        return this.exponent;
    }

    public Long getMarkup() {
        return this.markup;
    }

    public Long getMarkupExponent() {
        return this.markupExponent;
    }

    public Long getRate() {
        return this.rate;
    }

    public Long getRateExponent() {
        return this.rateExponent;
    }

    public Long getAmount() {
        return this.amount;
    }
}
