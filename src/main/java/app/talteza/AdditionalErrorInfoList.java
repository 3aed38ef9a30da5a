package app.talteza;

import java.util.ArrayList;
import java.util.List;
import app.xml.ElementBase;
import app.xml.XmlElement;

/**
 * Keeps every talteza:AdditionalErrorInfo child in document order. With none, the list is empty and
 * toXml writes an empty list element.
 */
public class AdditionalErrorInfoList extends ElementBase {
    private final List additionalErrorInfos = new ArrayList();

    public AdditionalErrorInfoList(XmlElement element) {
        for (XmlElement child : getChildren(element, "talteza:AdditionalErrorInfo")) {
            this.additionalErrorInfos.add(new AdditionalErrorInfo(child));
        }
    }

    @Override
    public XmlElement toXml() {
        XmlElement element = new XmlElement("talteza:AdditionalErrorInfoList");
        for (AdditionalErrorInfo additionalErrorInfo : (List<AdditionalErrorInfo>) this.additionalErrorInfos) {
            addChild(element, "talteza:AdditionalErrorInfo", additionalErrorInfo);
        }
        return element;
    }

    /**
     * Returns the live list, so what the caller adds or removes is what toXml writes. An entry
     * that is not an AdditionalErrorInfo throws ClassCastException in toXml.
     */
    public List getAdditionalErrorInfos() {
        return this.additionalErrorInfos;
    }
}
