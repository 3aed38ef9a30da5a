/*
 * Holds an amount read from an element's text together with optional Currency and Exponent
 * attributes. toXml writes them back into a talteza:LoyaltyCashbackAmount element.
 */
package app.talteza;

import app.xml.ReadyState;
import app.xml.XmlElement;

public class LoyaltyCashbackAmount extends ReadyState {
	/**
	 * Starts at 0 and is then set from the element text, so it is never null and toXml always
	 * writes a text value.
	 */
	private Long   amount   = 0L;
	private String currency = null;
	private Long   exponent = null;
	
	public LoyaltyCashbackAmount(XmlElement cashbackAmount) {
	
		// Empty text gives 0; non-numeric text makes Long.parseLong throw NumberFormatException
		// out of the constructor.
		amount   = !cashbackAmount.getText().isEmpty() ? Long.parseLong(cashbackAmount.getText()) : 0;
		if (hasAttribute(cashbackAmount,"Currency"))
			currency = getAttribute(cashbackAmount,"Currency");
		// If Exponent is absent the field stays null and toXml omits it. If it is empty it becomes
		// 0, which toXml writes as Exponent="0".
		if (hasAttribute(cashbackAmount,"Exponent"))
			exponent = !getAttribute(cashbackAmount, "Exponent").isEmpty() ? Long.parseLong(getAttribute(cashbackAmount, "Exponent")) : 0;
	}
	
	@Override
	public XmlElement toXml() {
		final XmlElement cashbackAmount = new XmlElement("talteza:LoyaltyCashbackAmount");
		cashbackAmount.setText(amount.toString());
		if (currency != null)
			setAttribute(cashbackAmount,"Currency",currency);
		if (exponent!=null)
			setAttribute(cashbackAmount,"Exponent",exponent.toString());
		return cashbackAmount;
	}

	public String getCurrency() {
		return currency;
	}

	public Long getExponent() {
		return exponent;
	}

	public Long getAmount() {
		return amount;
	}
	
	
}
