/*
 * Builds one LoyaltyInformation per matching child and serialises them back under a
 * talteza:LoyaltyInformationList element.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.List;
import app.xml.ElementBase;
import app.xml.XmlElement;

/**
 * Keeps every talteza:LoyaltyInformation child in document order. With none, toXml writes an empty
 * list element.
 */
public class LoyaltyInformationList extends ElementBase {
    /**
     * Raw list; the constructor adds only LoyaltyInformation objects, which is what makes the
     * casts in toXml and the getter hold.
     */
    private final List loyaltyInformations = new ArrayList();

    public LoyaltyInformationList(XmlElement element) {
        for (XmlElement child : getChildren(element, "talteza:LoyaltyInformation")) {
            this.loyaltyInformations.add(new LoyaltyInformation(child));
        }
    }

    @Override
    public XmlElement toXml() {
        XmlElement element = new XmlElement("talteza:LoyaltyInformationList");
        for (LoyaltyInformation loyaltyInformation : (List<LoyaltyInformation>) this.loyaltyInformations) {
            addChild(element, "talteza:LoyaltyInformation", loyaltyInformation);
        }
        return element;
    }

    /**
     * Hands out the live list, so entries that callers add or remove appear in the next toXml
     * output.
     */
    public List<LoyaltyInformation> getLoyaltyInformations() {
        return this.loyaltyInformations;
    }
}
