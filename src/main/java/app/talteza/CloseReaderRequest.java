/*
 * Builds an outgoing talteza:Request that asks for the Admin/CloseReader function and has no child
 * elements. The constructor presets the group and the function, and toXml writes each non-null
 * header field as an attribute, so any field set back to null is left out.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class CloseReaderRequest extends TransactionRequest2 {

	private String functionGroup = null;
	private String function = null;
	private Long sequenceNumber = null;

	public CloseReaderRequest() {
		super();
		setFunctionGroup("Admin");
		setFunction("CloseReader");
	}

	@Override
	public XmlElement toXml() {
		XmlElement xmlDocument = new XmlElement("talteza:Request");
		setAttribute(xmlDocument, "xmlns:talteza", "http://www.six-payment-services.com/");
		if (functionGroup != null) {
			setAttribute(xmlDocument, "FunctionGroup", functionGroup);
		}
		if (function != null) {
			setAttribute(xmlDocument, "Function", function);
		}
		// SequenceNumber stays absent from the output until setSequenceNumber is called, because
		// the constructor leaves it null.
		if (sequenceNumber != null) {
			setAttribute(xmlDocument, "SequenceNumber", sequenceNumber.toString());
		}
		return xmlDocument;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public void setFunctionGroup(String functionGroup) {
		this.functionGroup = functionGroup;
	}

	public void setSequenceNumber(Long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	
	@Override
	public String getFunction()
	{
		return function;
	}

	@Override
	public String getFunctionGroup()
	{
		return functionGroup;
	}

	@Override
	public Long getSequenceNumber()
	{
		return sequenceNumber;
	}

}
