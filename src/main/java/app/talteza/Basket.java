/*
 * Holds a basket's items and an optional LoyaltyAuthResult number, either built empty and filled
 * through getItems and the setter or read from an element, then written back by toElement as
 * talteza:Basket with talteza:Item children followed by an optional talteza:LoyaltyAuthResult text
 * child.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;
import java.util.ArrayList;
import java.util.List;

public class Basket extends XmlObject {
    private final List items;
    private Long loyaltyAuthResult;

    /**
     * An empty basket has no items and a null LoyaltyAuthResult, so toElement on it emits a bare
     * talteza:Basket element.
     */
    public Basket() {
        super();
        this.items = new ArrayList();
        this.loyaltyAuthResult = null;
    }

    public Basket(XmlElement xmlElement) {
        super();
        this.items = new ArrayList();
        this.loyaltyAuthResult = null;
        // Items keep the document order of the talteza:Item children.
        for (XmlElement next : getElements(xmlElement, "talteza:Item")) {
            this.items.add(new BasketItem(next));
        }
        // Empty text parses to 0 instead of failing, and "12" gives 12; non-numeric text makes
        // Long.parseLong throw, which aborts the constructor.
        if (hasElement(xmlElement, "talteza:LoyaltyAuthResult")) {
            this.loyaltyAuthResult = getElement(xmlElement, "talteza:LoyaltyAuthResult").getText().isEmpty() ? 0L : Long.parseLong(getElement(xmlElement, "talteza:LoyaltyAuthResult").getText());
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:Basket");
        for (BasketItem next : (List<BasketItem>) this.items) {
            addElement(xmlElement, "talteza:Item", next);
        }
        // Null means absent, so the child is left out entirely rather than written empty.
        if (this.loyaltyAuthResult != null) {
            addTextElement(xmlElement, "talteza:LoyaltyAuthResult", this.loyaltyAuthResult.toString());
        }
        return xmlElement;
    }

    /**
     * Returns the live list, so items added through it are written by the next toElement call.
     */
    public List<BasketItem> getItems() {
        return this.items;
    }

    public Long getLoyaltyAuthResult() {
        return this.loyaltyAuthResult;
    }

    public void setLoyaltyAuthResult(Long l) {
        this.loyaltyAuthResult = l;
    }
}
