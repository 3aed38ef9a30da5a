/*
 * Builds the Admin request with Function CloseMaintenanceWindow as a talteza:Request element. The
 * constructor presets the group and function, and a caller can set SequenceNumber. toElement
 * writes the namespace declaration followed by the non-null header fields in the order group,
 * function, sequence number.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class CloseMaintenanceWindowRequest extends TransactionRequest2 {
	private String functionGroup;
	private String function;
	private Long sequenceNumber;

	@Override
	public XmlElement toElement() {
		XmlElement payload = new XmlElement("talteza:Request");
		this.addField(payload, "xmlns:talteza", "http://www.six-payment-services.com/");
		if (this.functionGroup != null)
			this.addField(payload, "FunctionGroup", this.functionGroup);
		if (this.function != null)
			this.addField(payload, "Function", this.function);
		// SequenceNumber is left out entirely when unset, because the constructor gives it no
		// default; setting 7 writes the text 7.
		if (this.sequenceNumber != null)
			this.addField(payload, "SequenceNumber", this.sequenceNumber.toString());
		return payload;
	}

	@Override
	public String getFunction() {
		return this.function;
	}

	public void setFunction(String value) {
		this.function = value;
	}

	@Override
	public String getFunctionGroup() {
		return this.functionGroup;
	}

	public void setFunctionGroup(String value) {
		this.functionGroup = value;
	}

	@Override
	public Long getSequenceNumber() {
		return this.sequenceNumber;
	}

	public void setSequenceNumber(Long value) {
		this.sequenceNumber = value;
	}

	public CloseMaintenanceWindowRequest() {
		this.functionGroup = null;
		this.function = null;
		this.sequenceNumber = null;

		this.setFunctionGroup("Admin");
		this.setFunction("CloseMaintenanceWindow");
	}
}
