/*
 * Parses the talteza:LoyaltyItem children of a basket element into LoyaltyItem objects. toXml
 * writes them back, in the same order, under a new talteza:LoyaltyBasket element. getLoyaltyItems
 * returns the stored list itself, so entries added or removed through it change later toXml
 * output.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import app.xml.ReadyState;
import app.xml.XmlElement;

public class LoyaltyBasket extends ReadyState {
	private final List loyaltyItems = new ArrayList<>();
	
	/**
	 * Items keep document order. A basket without talteza:LoyaltyItem children gives an empty list.
	 */
	public LoyaltyBasket(XmlElement basket) {


		List<XmlElement> items = getElements(basket, "talteza:LoyaltyItem");
		for (Iterator<XmlElement> it = items.iterator(); it.hasNext();) {
			XmlElement item = it.next();
			loyaltyItems.add(new LoyaltyItem(item));
		}
		
	}
	
	@Override
	public XmlElement toXml() {
		final XmlElement basket = new XmlElement("talteza:LoyaltyBasket");
		
		for (Iterator it = loyaltyItems.iterator(); it.hasNext();) {
			// Entries added through getLoyaltyItems must be LoyaltyItem objects; any other type
			// fails this cast with ClassCastException.
			LoyaltyItem loyaltyItem = (LoyaltyItem) it.next();
			// Each item is written under the same tag name the constructor reads.
			addElement(basket, "talteza:LoyaltyItem", loyaltyItem);
		}
		
		return basket;
	}

	public List getLoyaltyItems() {
		return loyaltyItems;
	}
	

}
