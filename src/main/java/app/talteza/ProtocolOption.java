/*
 * One outgoing option made of a text value and an optional OptionType attribute, set through
 * setters and written as a talteza:ProtocolOption element.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;

public class ProtocolOption extends XmlObject {
    private String value;
    private String optionType;

    public ProtocolOption() {
        super();
        // The value starts as an empty string, so toElement sets empty text on the element unless
        // setValue supplies another value.
        this.value = "";
        this.optionType = null;
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:ProtocolOption");
        xmlElement.setText(this.value);
        if (this.optionType != null) {
            setAttribute(xmlElement, "OptionType", this.optionType);
        }
        return xmlElement;
    }

    public String getOptionType() {
        return this.optionType;
    }

    public void setOptionType(String str) {
        this.optionType = str;
    }

    public void setValue(String str) {
        this.value = str;
    }
}
