/*
 * Maps a talteza:Response whose only body is an optional PrintData element. The constructor copies
 * the header attributes as strings, parses SequenceNumber and ResultCode into Long and TimeStamp
 * into TerminalInfo, then builds PrintData from its child. toXml writes the same fields back in
 * that order and omits any that were left null.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * Response holding the header attributes and an optional talteza:PrintData. It has no setters, so
 * its state comes only from the parsed element.
 */
public class PrintDataResponse extends TransactionRequest2 {

	private String functionGroup = null;
	private String function = null;
	private Long sequenceNumber = null;
	private Long resultCode = null;
	private TerminalInfo timeStamp = null;
	private PrintData printData = null;

	public PrintDataResponse(XmlElement xmlDocument) {
		if (hasAttribute(xmlDocument, "FunctionGroup")) {
			functionGroup = getAttribute(xmlDocument, "FunctionGroup");
		}
		if (hasAttribute(xmlDocument, "Function")) {
			function = getAttribute(xmlDocument, "Function");
		}
		if (hasAttribute(xmlDocument, "SequenceNumber")) {
			// Empty attribute text gives 0, not null. For example, SequenceNumber="042" parses to
			// 42 and comes back from toXml as "42".
			sequenceNumber = (!getAttribute(xmlDocument, "SequenceNumber").isEmpty()) ? Long.parseLong(getAttribute(xmlDocument, "SequenceNumber")) : 0;
		}
		if (hasAttribute(xmlDocument, "ResultCode")) {
			resultCode = (!getAttribute(xmlDocument, "ResultCode").isEmpty()) ? Long.parseLong(getAttribute(xmlDocument, "ResultCode")) : 0;
		}
		if (hasAttribute(xmlDocument, "TimeStamp")) {
			// This pattern must stay identical to the one passed to format in toXml.
			timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(xmlDocument, "TimeStamp"));
		}
		if (hasChild(xmlDocument, "talteza:PrintData")) {
			printData = new PrintData(getChild(xmlDocument, "talteza:PrintData"));
		}
	}

	@Override
	public XmlElement toXml() {
		XmlElement xmlDocument = new XmlElement("talteza:Response");
		// Declares the talteza prefix on the root, so the PrintData child, whose name uses it,
		// resolves as well.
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
	 * Returns null when the response carried no talteza:PrintData child.
	 */
	public PrintData getPrintData() {
		return printData;
	}
}
