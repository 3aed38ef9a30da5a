/*
 * Reads a Reason attribute, an optional talteza:CardData child and an optional talteza:InputValue
 * text child, and writes them back in that order under talteza:ResourceInformation. Each part
 * missing on input stays null and is left out on output.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;

public class ResourceInformation extends XmlObject {
    private String reason;
    private CardData cardData;
    private String inputValue;

    public ResourceInformation(XmlElement xmlElement) {
        super();
        this.reason = null;
        this.cardData = null;
        this.inputValue = null;
        if (hasAttribute(xmlElement, "Reason")) {
            this.reason = getAttribute(xmlElement, "Reason");
        }
        if (hasElement(xmlElement, "talteza:CardData")) {
            // The CardData constructor parses the child. Only its presence is checked here.
            this.cardData = new CardData(getElement(xmlElement, "talteza:CardData"));
        }
        if (hasElement(xmlElement, "talteza:InputValue")) {
            // Only the child's text is kept, so any attributes on talteza:InputValue are not
            // stored, and toElement rebuilds it as a plain text element.
            this.inputValue = getElement(xmlElement, "talteza:InputValue").getText();
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:ResourceInformation");
        if (this.reason != null) {
            setAttribute(xmlElement, "Reason", this.reason);
        }
        if (this.cardData != null) {
            addElement(xmlElement, "talteza:CardData", this.cardData);
        }
        if (this.inputValue != null) {
            addTextElement(xmlElement, "talteza:InputValue", this.inputValue);
        }
        return xmlElement;
    }

    public CardData getCardData() {
        return this.cardData;
    }

    public String getInputValue() {
        return this.inputValue;
    }

    public String getReason() {
        return this.reason;
    }
}
