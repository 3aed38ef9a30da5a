/*
 * Wraps one talteza:AdditionalErrorInfo element, keeping its text as the value and an optional
 * type, and toXml rebuilds the element from those two fields.
 */
package app.talteza;

import app.xml.ElementBase;
import app.xml.XmlElement;

public class AdditionalErrorInfo extends ElementBase {
    private String value = "";
    private String type = null;

    public AdditionalErrorInfo(XmlElement element) {
        this.value = element.getText();
        if (hasAttribute(element, "AdditionalErrorInfoType"))
            this.type = getChildText(element, "AdditionalErrorInfoType");
    }

    @Override
    public XmlElement toXml() {
        XmlElement element = new XmlElement("talteza:AdditionalErrorInfo");
        element.setText(this.value);
        // A null type, meaning the source had no AdditionalErrorInfoType attribute, leaves the
        // attribute out of the output.
        if (this.type != null)
            setAttribute(element, "AdditionalErrorInfoType", this.type);
        return element;
    }

    public String getType() {
        return this.type;
    }

    public String getValue() {
        return this.value;
    }
}
