package app.talteza;

import app.xml.ElementBase;
import app.xml.XmlElement;

/**
 * ElementBase for internal class "Feature" of the namespace
 * "talteza".
 *
 */
public class Feature
        extends ElementBase {
    /**
     * The constructor always replaces this "" with the element text, so the initial value never
     * survives parsing.
     */
    private String value = "";
    private String featureType = null;

    /**
     * Returns the "FeatureType" value of this element.
     *
     * @return the featureType
     */
    public String getFeatureType() {
        return this.featureType;
    }

    /**
     * Returns the value of this feature
     *
     * @return String
     */
    public String getValue() {
        return this.value;
    }

    /**
     * @param element The element to unmarshal from
     */
    public Feature(XmlElement element) {
        value = element.getText();
        if (hasAttribute(element, "FeatureType")) {
            this.featureType = getAttribute(element, "FeatureType");
        }
    }

    /**
     * marshall feature
     *
     * @return Structured feature xml
     */
    @Override
    public XmlElement toElement() {
        XmlElement result = new XmlElement("talteza:Feature");
        // The text is written even when it is empty, while FeatureType is left out when null.
        result.setText(this.value);

        if (this.featureType != null) {
            setAttribute(result, "FeatureType",
                    this.featureType);
        }

        return result;
    }
}
