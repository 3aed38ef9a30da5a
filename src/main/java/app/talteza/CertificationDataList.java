/*
 * Reads every talteza:CertificatonData child of a list element into CertificationData objects at
 * construction. toXml writes them back, in the same order, under a talteza:CertificatonDataList
 * element.
 */
package app.talteza;

import app.xml.XmlElement;

import java.util.ArrayList;
import java.util.List;

public class CertificationDataList extends app.xml.XmlObject {
    private final List certifications = new ArrayList();

    public CertificationDataList(XmlElement xmlCertificationDataList) {
        // If the input has no matching children, the list stays empty and toXml writes an element
        // with no children.
        List<XmlElement> listCertificationData = getElements(xmlCertificationDataList, "talteza:CertificatonData");

        for (XmlElement xmlCertificationData : listCertificationData) {
            certifications.add(new CertificationData(xmlCertificationData));
        }

    }

    @Override
    public XmlElement toXml(){

        XmlElement xml = new XmlElement("talteza:CertificatonDataList");

        for (Object certification : certifications) {
             CertificationData certificationData = (CertificationData) certification;
             addElement(xml, "talteza:CertificatonData", certificationData );
        }

        return xml;
    }
}
