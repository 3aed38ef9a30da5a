/*
 * Collects CustomerDataItem entries for a request. The list is either built empty by the
 * no-argument constructor and filled through getCustomerDataItems, or parsed from every
 * talteza:CustomerDataItem child of an existing element.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.xml.XmlElement;
import app.xml.XmlObject;

/**
 * Holds talteza:CustomerDataItem entries in order. Serializing with no items yields an empty
 * talteza:CustomerData element.
 */
public class CustomerData extends XmlObject {

	private final List customerDataItems;

	@Override
	public XmlElement toElement() {
		XmlElement payload = new XmlElement("talteza:CustomerData");

		for (Iterator localIterator = this.customerDataItems.iterator(); localIterator.hasNext();) {
			CustomerDataItem customerDataItem = (CustomerDataItem) localIterator.next();
			this.addTaltezaChild(payload, "talteza:CustomerDataItem", customerDataItem);
		}

		return payload;
	}

	/**
	 * Returns the live list. After the no-argument constructor, callers add items here, since the
	 * class has no add method.
	 */
	public List getCustomerDataItems() {
		return this.customerDataItems;
	}

	public CustomerData() {
		this.customerDataItems = new ArrayList();
	}

	public CustomerData(XmlElement payload) {
		this.customerDataItems = new ArrayList();

		for (Iterator localIterator = this.getChildren(payload, "talteza:CustomerDataItem")
				.iterator(); localIterator.hasNext();) {
			XmlElement item = (XmlElement) localIterator.next();
			this.customerDataItems.add(new CustomerDataItem(item));
		}
	}
}
