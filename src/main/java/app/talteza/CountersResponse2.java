/*
 * Parses an incoming talteza:Response that carries counter data and can write it back out as XML.
 * The constructor reads each header attribute and the optional PrintData and Counters children
 * from the given element. toXml reverses this with the same names and the same timestamp pattern,
 * so attributes and children come back under the names they were read from. Anything absent from
 * the input stays null and is omitted on output.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class CountersResponse2 extends TransactionRequest2 {

	private String functionGroup = null;
	private String function = null;
	private Long sequenceNumber = null;
	private Long resultCode = null;
	private TerminalInfo timeStamp = null;
	private PrintData printData = null;
	private Counters counters = null;

	public CountersResponse2(XmlElement xmlDocument) {
		if (hasAttribute(xmlDocument, "FunctionGroup")) {
			functionGroup = getAttribute(xmlDocument, "FunctionGroup");
		}
		if (hasAttribute(xmlDocument, "Function")) {
			function = getAttribute(xmlDocument, "Function");
		}
		if (hasAttribute(xmlDocument, "SequenceNumber")) {
			// An empty attribute becomes 0 rather than null, so SequenceNumber="" is written back
			// as "0". A non-numeric value makes Long.parseLong throw NumberFormatException out of
			// the constructor.
			sequenceNumber = (!getAttribute(xmlDocument, "SequenceNumber").isEmpty()) ? Long.parseLong(getAttribute(xmlDocument, "SequenceNumber")) : 0;
		}
		if (hasAttribute(xmlDocument, "ResultCode")) {
			resultCode = (!getAttribute(xmlDocument, "ResultCode").isEmpty()) ? Long.parseLong(getAttribute(xmlDocument, "ResultCode")) : 0;
		}
		if (hasAttribute(xmlDocument, "TimeStamp")) {
			// This pattern must match the one in toXml so that the timestamp is written back in
			// the form it was read.
			timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(xmlDocument, "TimeStamp"));
		}
		if (hasChild(xmlDocument, "talteza:PrintData")) {
			printData = new PrintData(getChild(xmlDocument, "talteza:PrintData"));
		}
		if (hasChild(xmlDocument, "talteza:Counters")) {
			counters = new Counters(getChild(xmlDocument, "talteza:Counters"));
		}
	}

	@Override
	public XmlElement toXml() {
		XmlElement xmlDocument = new XmlElement("talteza:Response");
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
		if (resultCode != null) {
			setAttribute(xmlDocument, "ResultCode", resultCode.toString());
		}
		if (timeStamp != null) {
			setAttribute(xmlDocument, "TimeStamp", timeStamp.format("yyyyMMdd'T'HHmmssZ"));
		}
		if (printData != null) {
			addChild(xmlDocument, "talteza:PrintData", printData);
		}
		if (counters != null) {
			addChild(xmlDocument, "talteza:Counters", counters);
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
	 * Returns null when the response had no talteza:Counters child.
	 */
	public Counters getCounters() {
		return counters;
	}

	public PrintData getPrintData() {
		return printData;
	}
}
