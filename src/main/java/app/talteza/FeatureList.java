package app.talteza;

import app.xml.ElementBase;
import app.xml.XmlElement;

import java.util.ArrayList;
import java.util.List;

/**
 * ElementBase for internal class "FeatureList" of the
 * namespace "talteza".
 *
 */
public class FeatureList
        extends ElementBase {
    /**
     * The raw list holds only Feature objects. The constructor adds nothing else, and toElement
     * casts every entry to Feature.
     */
    private final List features = new ArrayList();

    /**
     * Get the features
     *
     * @return features
     */
    public List getFeatures() {
        // Returns the live list, so changes made through it are marshalled by toElement.
        return this.features;
    }

    /**
     * @param element The element to unmarshal from
     */
    public FeatureList(XmlElement element) {
        // Each talteza:Feature child becomes a Feature, kept in the order getElements returns them.
        List collection =
                getElements(element, "talteza:Feature");
        for (Object collection1 : collection) {
            this.features.add(new Feature((XmlElement) collection1));
        }
    }

    /**
     * Marshalls feature list
     *
     * @return structured xml list
     */
    @Override
    public XmlElement toElement() {
        XmlElement result = new XmlElement("talteza:Features");

        for (Object feature : this.features) {
            addElement(result, "talteza:Feature",
                    (Feature) feature);
        }

        return result;
    }
}
