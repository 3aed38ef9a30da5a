package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;

/**
 * Wraps a talteza:CurrencyItem: the element text is the value, and the optional CurrencyType child
 * is kept verbatim.
 */
public class CurrencyItem extends XmlObject {

	private String value;
	private String currencyType;

	public CurrencyItem(XmlElement payload) {
		this.value = "";
		this.currencyType = null;

		// This replaces the empty default. CurrencyType stays null when its child is absent.
		this.value = payload.getText();
		if (this.hasChild(payload, "CurrencyType"))
			this.currencyType = this.getChildText(payload, "CurrencyType");

	}

	@Override
	public XmlElement toElement() {
		XmlElement payload = new XmlElement("talteza:CurrencyItem");
		payload.setText(this.value);

		// A null type leaves out the CurrencyType child, so a parsed item is rebuilt with the same
		// shape.
		if (this.currencyType != null)
			this.addField(payload, "CurrencyType", this.currencyType);

		return payload;
	}

	public String getCurrencyType() {
		return this.currencyType;
	}

	public String getValue() {
		return this.value;
	}
}
