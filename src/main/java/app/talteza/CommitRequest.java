/*
 * Builds an outgoing talteza:Request for the FinTransaction/Commit function, with an optional
 * Repeat attribute and an optional Amount child. The constructor presets the group and the
 * function. toXml writes each non-null field, attributes first and then the Amount child.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class CommitRequest extends TransactionRequest2 {

	private String functionGroup = null;
	private String function = null;
	private Long sequenceNumber = null;
	/**
	 * Written as the Repeat attribute in decimal text, so 1 becomes Repeat="1"; null leaves the
	 * attribute out.
	 */
	private Long repeat = null;
	private Amount amount = null;

	public CommitRequest() {
		super();
		setFunctionGroup("FinTransaction");
		setFunction("Commit");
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
		if (sequenceNumber != null) {
			setAttribute(xmlDocument, "SequenceNumber", sequenceNumber.toString());
		}
		if (repeat != null) {
			setAttribute(xmlDocument, "Repeat", repeat.toString());
		}
		if (amount != null) {
			addChild(xmlDocument, "talteza:Amount", amount);
		}
		return xmlDocument;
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

	/**
	 * Returns null until setRepeat has been called, because the constructor does not set it.
	 */
	public Long getRepeat() {
		return repeat;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public void setFunctionGroup(String functionGroup) {
		this.functionGroup = functionGroup;
	}

	public void setRepeat(Long repeat) {
		this.repeat = repeat;
	}

	public void setSequenceNumber(Long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
