/*
 * Reads a receipt's text and optional Recipient attribute from an element, and writes them back as
 * a talteza:Receipt element with the same text and attribute.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;

public class Receipt extends XmlObject {
    private String value;
    private String recipient;

    public Receipt(XmlElement xmlElement) {
        super();
        // The empty default is replaced right away by the element text, so value holds whatever
        // getText returns.
        this.value = "";
        this.recipient = null;
        this.value = xmlElement.getText();
        if (hasAttribute(xmlElement, "Recipient")) {
            this.recipient = getAttribute(xmlElement, "Recipient");
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:Receipt");
        xmlElement.setText(this.value);
        if (this.recipient != null) {
            setAttribute(xmlElement, "Recipient", this.recipient);
        }
        return xmlElement;
    }

    public String getRecipient() {
        return this.recipient;
    }

    public String getValue() {
        return this.value;
    }
}
