/*
 * Builds an Admin/OpenDialogMode request as an empty talteza:Request element whose attributes name
 * the function group, the function and an optional sequence number.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class OpenDialogRequest extends TransactionRequest2 {
	/**
	 * These fields belong to this class. The overridden getters return them, so code holding a
	 * TransactionRequest2 sees the values set here.
	 */
	private String functionGroup = null;
	private String function = null;
	private Long sequenceNumber = null;

	public OpenDialogRequest() {
		this.setFunctionGroup("Admin");
		this.setFunction("OpenDialogMode");
	}

	@Override
	public XmlElement toXml() {
			XmlElement xmlRequest = new XmlElement("talteza:Request");
			setAttribute(xmlRequest,"xmlns:talteza","http://www.six-payment-services.com/");
			if (this.functionGroup != null) {
				setAttribute(xmlRequest,"FunctionGroup", this.functionGroup);
			}
			if (this.function != null) {
				setAttribute(xmlRequest,"Function", this.function);
			}
			// The sequence number stays null until setSequenceNumber is called, and while it is
			// null no SequenceNumber attribute is written.
			if (this.sequenceNumber != null) {
				setAttribute(xmlRequest,"SequenceNumber", this.sequenceNumber.toString());
			}
			return xmlRequest;
	}

	@Override
	public String getFunction() {
		return this.function;
	}

	@Override
	public String getFunctionGroup() {
		return this.functionGroup;
	}

	@Override
	public Long getSequenceNumber() {
		return this.sequenceNumber;
	}

	public void setFunction(String functionName) {
		this.function = functionName;
	}

	public void setFunctionGroup(String functionGroupName) {
		this.functionGroup = functionGroupName;
	}

	public void setSequenceNumber(Long seqNum) {
		this.sequenceNumber = seqNum;
	}

}
