/*
 * Represents one talteza:CustomerDataItem: the element text is the value, and an optional
 * CustomerDataType child is kept as given. The value comes either from a parsed element or from
 * the setters, before toElement writes it.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;

public class CustomerDataItem extends XmlObject {

	private String value;
	private String customerDataType;

	@Override
	public XmlElement toElement() {
		XmlElement payload = new XmlElement("talteza:CustomerDataItem");
		payload.setText(this.value);

		// A null type leaves out the CustomerDataType child; the value is always written as text,
		// which is empty by default.
		if (this.customerDataType != null) {
			this.addField(payload, "CustomerDataType", this.customerDataType);
		}

		return payload;
	}
	
	public void setValue(String inputValue) {
		this.value = inputValue;
	}
	
	public void setCustomerDataType(String inputCustomerDataType) {
		this.customerDataType = inputCustomerDataType;
	}
	
	public CustomerDataItem() {
		this.value = "";
		this.customerDataType = null;
	}
	
	public CustomerDataItem(XmlElement payload) {
		this.value = "";
		this.customerDataType = null;

		this.value = payload.getText();
		if (this.hasChild(payload, "CustomerDataType"))
			this.customerDataType = this.getChildText(payload, "CustomerDataType");
	}
}
