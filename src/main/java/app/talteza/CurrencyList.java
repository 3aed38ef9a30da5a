/*
 * Parses a talteza:CurrencyList into CurrencyItem objects, one for each talteza:CurrencyItem
 * child, and rebuilds the element from that list in the same order.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.xml.XmlElement;
import app.xml.XmlObject;

/**
 * List of talteza:CurrencyItem entries in document order. It is empty, never null, when the payload
 * has none.
 */
public class CurrencyList extends XmlObject {

	private final List currencyItems;

	public CurrencyList(XmlElement payload) {
		this.currencyItems = new ArrayList();

		for (Iterator localIterator = this.getChildren(payload, "talteza:CurrencyItem").iterator(); localIterator
				.hasNext();) {
			XmlElement item = (XmlElement) localIterator.next();
			this.currencyItems.add(new CurrencyItem(item));
		}
	}

	@Override
	public XmlElement toElement() {
		XmlElement payload = new XmlElement("talteza:CurrencyList");

		for (Iterator localIterator = this.currencyItems.iterator(); localIterator.hasNext();) {
			CurrencyItem currencyItem = (CurrencyItem) localIterator.next();
			// Each item is written under the same prefixed element name it was read from.
			this.addTaltezaChild(payload, "talteza:CurrencyItem", currencyItem);
		}

		return payload;
	}

	/**
	 * Returns the internal list itself, so items a caller adds or removes change what toElement
	 * later writes.
	 */
	public List getCurrencyItems() {
		return this.currencyItems;
	}
}
