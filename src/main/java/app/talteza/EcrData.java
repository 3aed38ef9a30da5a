/*
 * Holds a mutable list of EcrInfo entries and writes each one, in list order, as a talteza:EcrInfo
 * child of talteza:EcrData. Callers fill the list through the live reference that getEcrInfos
 * returns.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.List;
import app.xml.XmlElement;
import app.xml.XmlObject;

public class EcrData extends XmlObject {

	private final List ecrInfos;

	public EcrData() {
		super();
		this.ecrInfos = new ArrayList();
	}

	@Override
	public XmlElement toXml() {
		XmlElement xmlDocument = new XmlElement("talteza:EcrData");
		List elements = this.ecrInfos;
		// Every entry must be an EcrInfo, or this loop throws ClassCastException.
		for (EcrInfo ecrInfo : (List<EcrInfo>) elements) {
			addChild(xmlDocument, "talteza:EcrInfo", ecrInfo);
		}
		return xmlDocument;
	}
	
	public List getEcrInfos() {
		return ecrInfos;
	}
}
