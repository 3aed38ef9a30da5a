/*
 * Holds the ProtocolOption objects added through the live list from getProtocolOptions. toElement
 * writes them, in list order, as talteza:ProtocolOption children of talteza:ProtocolOptionList,
 * and an empty list gives a bare element.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;
import java.util.ArrayList;
import java.util.List;

public class ProtocolOptionList extends XmlObject {
    private final List protocolOptions;

    public ProtocolOptionList() {
        super();
        this.protocolOptions = new ArrayList();
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:ProtocolOptionList");
        // Each element is cast to ProtocolOption here, so anything else added to the raw list
        // throws ClassCastException when this loop reaches it.
        for (ProtocolOption next : (List<ProtocolOption>) this.protocolOptions) {
            addElement(xmlElement, "talteza:ProtocolOption", next);
        }
        return xmlElement;
    }

    public List getProtocolOptions() {
        return this.protocolOptions;
    }
}
