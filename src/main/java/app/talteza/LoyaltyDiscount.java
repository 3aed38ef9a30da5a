/*
 * Reads one talteza:LoyaltyDiscount element into a numeric value taken from its text plus optional
 * DiscountDescription, Currency and Exponent attributes, and writes the same shape back through
 * toXml. The class has no setters, so after construction it only reports what was parsed.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;

public class LoyaltyDiscount extends XmlObject {
	private Long number;
	private String discountDescription;
	private String currency;
	private Long exponent;

	public LoyaltyDiscount(XmlElement xmlDiscount) {
		this.number = 0L;
		this.discountDescription = null;
		this.currency = null;
		this.exponent = null;

		// Empty text gives 0. Non-numeric text such as "2.5" makes Long.parseLong throw
		// NumberFormatException out of the constructor.
		this.number = !xmlDiscount.getText().isEmpty() ? Long.parseLong(xmlDiscount.getText()) : 0;
		if (hasAttribute(xmlDiscount, "DiscountDescription")) {
			this.discountDescription = getAttribute(xmlDiscount, "DiscountDescription");
		}
		if (hasAttribute(xmlDiscount, "Currency")) {
			this.currency = getAttribute(xmlDiscount, "Currency");
		}
		if (hasAttribute(xmlDiscount, "Exponent")) {
			// A present but empty Exponent becomes 0, while an absent one stays null and is left
			// out of toXml.
			this.exponent = !getAttribute(xmlDiscount, "Exponent").isEmpty() ? Long.parseLong(getAttribute(xmlDiscount, "Exponent")) : 0;
		}
	}

	@Override
	public XmlElement toXml() {
		XmlElement xmldiscount = new XmlElement("talteza:LoyaltyDiscount");
		xmldiscount.setText(this.number.toString());
		if (this.discountDescription != null) {
			setAttribute(xmldiscount, "DiscountDescription", this.discountDescription);
		}
		if (this.currency != null) {
			setAttribute(xmldiscount, "Currency", this.currency);
		}
		if (this.exponent != null) {
			setAttribute(xmldiscount, "Exponent", this.exponent.toString());
		}
		return xmldiscount;
	}

	public String getCurrency() {
		return currency;
	}

	public String getDiscountDescription() {
		return discountDescription;
	}

	public Long getExponent() {
		return exponent;
	}

	public Long getNumber() {
		return number;
	}
}
