/*
 * Round-trips one setting. The constructor copies the element text and the SettingType attribute,
 * and toElement rebuilds a talteza:Setting with that text and, when present, the attribute.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;

/**
 * A single talteza:Setting made of the element text and an optional SettingType attribute.
 */
public class Setting extends XmlObject {
    private String text;
    private String settingType;

    public Setting(XmlElement xmlElement) {
        super();
        // The empty-string default is overwritten by the element text two lines below, so text
        // reflects getText and not this initial value.
        this.text = "";
        this.settingType = null;
        this.text = xmlElement.getText();
        if (hasAttribute(xmlElement, "SettingType")) {
            this.settingType = getAttribute(xmlElement, "SettingType");
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:Setting");
        xmlElement.setText(this.text);
        if (this.settingType != null) {
            setAttribute(xmlElement, "SettingType", this.settingType);
        }
        return xmlElement;
    }

    public String getSettingType() {
        return this.settingType;
    }

    public String getText() {
        return this.text;
    }
}
