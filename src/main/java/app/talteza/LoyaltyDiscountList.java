/*
 * Wraps the talteza:LoyaltyDiscount children of a discount-list element as LoyaltyDiscount objects
 * in document order, and writes them back as a talteza:LoyaltyDiscountList element.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import app.xml.XmlElement;
import app.xml.XmlObject;

public class LoyaltyDiscountList extends XmlObject {
	private final List discounts;

	public LoyaltyDiscountList(XmlElement xmlDiscountList) {
		this.discounts = new ArrayList();

		List xmlDiscounts = getElements(xmlDiscountList, "talteza:LoyaltyDiscount");
		for (Iterator iterator = xmlDiscounts.iterator(); iterator.hasNext();) {
			XmlElement xmlDiscount = (XmlElement) iterator.next();
			this.discounts.add(new LoyaltyDiscount(xmlDiscount));
		}
	}

	@Override
	public XmlElement toXml() {
		XmlElement xmlDiscountList = new XmlElement("talteza:LoyaltyDiscountList");
		// Entries are written in list order.
		for (Iterator iterator = this.discounts.iterator(); iterator.hasNext();) {
			LoyaltyDiscount discount = (LoyaltyDiscount) iterator.next();
			addElement(xmlDiscountList, "talteza:LoyaltyDiscount", discount);
		}
		return xmlDiscountList;
	}

	/**
	 * Hands out the internal list, not a copy, so changes made through it show up in the next
	 * toXml.
	 */
	public List<LoyaltyDiscount> getDiscounts() {
		return discounts;
	}
}
