/*
 * Reads one statistic value from an element's text plus an optional StatisticType attribute, and
 * writes both back as a talteza:Statistic element.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;

public class Statistic extends XmlObject {
    private String value;
    private String statisticType;

    public Statistic(XmlElement xmlElement) {
        super();
        // The empty default is replaced by the element text just below, so value mirrors getText.
        this.value = "";
        this.statisticType = null;
        this.value = xmlElement.getText();
        if (hasAttribute(xmlElement, "StatisticType")) {
            this.statisticType = getAttribute(xmlElement, "StatisticType");
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:Statistic");
        xmlElement.setText(this.value);
        if (this.statisticType != null) {
            setAttribute(xmlElement, "StatisticType", this.statisticType);
        }
        return xmlElement;
    }

    public String getStatisticType() {
        return this.statisticType;
    }

    public String getValue() {
        return this.value;
    }
}
