/*
 * Holds descriptive strings for a talteza:EcrInfo element, and all of them are written as optional
 * attributes. Callers set values through the setters and toXml writes each non-null one. There are
 * no getters and no parsing constructor, so an instance only produces output.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;

public class EcrInfo extends XmlObject {

	private String ecrInfoType = null;
	private String ecrInfoName = null;
	private String ecrInfoManufacturerName = null;
	private String ecrInfoVers = null;
	private String ecrInfoSerialNumber = null;
	private String ecrInfoArchitecture = null;
	private String remoteIp = null;
	private String integratorSolution = null;

	public EcrInfo() {
		super();
	}

	@Override
	public XmlElement toXml() {
		// This element declares no namespace itself, so the talteza: prefix resolves only when an
		// ancestor element declares it.
		XmlElement xmlDocument = new XmlElement("talteza:EcrInfo");
		// Attributes are set in a fixed order from EcrInfoType to IntegratorSolution. A null field
		// is skipped, but an empty string is still written as an empty attribute.
		if (ecrInfoType != null) {
			setAttribute(xmlDocument, "EcrInfoType", ecrInfoType);
		}
		if (ecrInfoName != null) {
			setAttribute(xmlDocument, "EcrInfoName", ecrInfoName);
		}
		if (ecrInfoManufacturerName != null) {
			setAttribute(xmlDocument, "EcrInfoManufacturerName", ecrInfoManufacturerName);
		}
		if (ecrInfoVers != null) {
			setAttribute(xmlDocument, "EcrInfoVers", ecrInfoVers);
		}
		if (ecrInfoSerialNumber != null) {
			setAttribute(xmlDocument, "EcrInfoSerialNumber", ecrInfoSerialNumber);
		}
		if (ecrInfoArchitecture != null) {
			setAttribute(xmlDocument, "EcrInfoArchitecture", ecrInfoArchitecture);
		}
		// RemoteIp is passed through exactly as it was set, with no format check here.
		if (remoteIp != null) {
			setAttribute(xmlDocument, "RemoteIp", remoteIp);
		}
		if (integratorSolution != null) {
			setAttribute(xmlDocument, "IntegratorSolution", integratorSolution);
		}
		return xmlDocument;
	}

	public void setEcrInfoArchitecture(String ecrInfoArchitecture) {
		this.ecrInfoArchitecture = ecrInfoArchitecture;
	}

	public void setEcrInfoManufacturerName(String ecrInfoManufacturerName) {
		this.ecrInfoManufacturerName = ecrInfoManufacturerName;
	}

	public void setEcrInfoName(String ecrInfoName) {
		this.ecrInfoName = ecrInfoName;
	}

	public void setEcrInfoSerialNumber(String ecrInfoSerialNumber) {
		this.ecrInfoSerialNumber = ecrInfoSerialNumber;
	}

	public void setEcrInfoType(String ecrInfoType) {
		this.ecrInfoType = ecrInfoType;
	}

	public void setEcrInfoVers(String ecrInfoVers) {
		this.ecrInfoVers = ecrInfoVers;
	}

	public void setIntegratorSolution(String integratorSolution) {
		this.integratorSolution = integratorSolution;
	}

	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}
}
