/*
 * Parses a talteza:VasInformationList into its optional list type and one VasInformation for each
 * talteza:VasInformation child. It rebuilds the element with the type first and the entries after
 * it.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.xml.XmlElement;
import app.xml.XmlObject;

/**
 * Optional VasInfoListType plus zero or more talteza:VasInformation entries, kept in document order.
 */
public class VasInformationList extends XmlObject {

	private String vasInfoListType;
	private final List vasInformations;

	@Override
	public XmlElement toElement() {
		XmlElement payload = new XmlElement("talteza:VasInformationList");

		if (this.vasInfoListType != null)
			this.addField(payload, "VasInfoListType", this.vasInfoListType);

		for (VasInformation vasInformation : (List<VasInformation>) vasInformations) {
			this.addTaltezaChild(payload, "talteza:VasInformation", vasInformation);
		}

		return payload;
	}

	public String getVasInfoListType() {
		return vasInfoListType;
	}

	/**
	 * Returns the live list typed as List<VasInformation>. toElement casts it the same way, so
	 * only VasInformation objects may be added.
	 */
	public List<VasInformation> getVasInformations() {
		return vasInformations;
	}

	public VasInformationList(XmlElement payload) {
		this.vasInfoListType = null;
		this.vasInformations = new ArrayList();

		// VasInfoListType is looked up by its bare name while the entries use the prefixed name,
		// matching how toElement writes them.
		if (this.hasChild(payload, "VasInfoListType"))
			this.vasInfoListType = this.getChildText(payload, "VasInfoListType");

		for (Iterator localIterator = this.getChildren(payload, "talteza:VasInformation")
				.iterator(); localIterator.hasNext();) {
			XmlElement item = (XmlElement) localIterator.next();
			this.vasInformations.add(new VasInformation(item));
		}
	}
}
