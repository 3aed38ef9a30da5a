/*
 * Reads the reply to a financial transaction from a talteza:Response: header fields, ResultCode,
 * TimeStamp, a Repeat count and optional PrintData. The constructor sets only the fields whose
 * child exists, and toElement writes the non-null ones back in the same order, so absent elements
 * stay absent after a round trip. Callers reach the print data through getPrintData.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class FinTransactionResponse extends TransactionRequest2 {
	private String functionGroup;
	private String function;
	private Long sequenceNumber;
	private Long resultCode;
	private TerminalInfo timeStamp;
	/**
	 * Parsed as a number like SequenceNumber: text 2 gives 2, an empty Repeat gives 0, and a
	 * missing one stays null.
	 */
	private Long repeat;
	private PrintData printData;

	public PrintData getPrintData() {
		return this.printData;
	}

	@Override
	public XmlElement toElement() {
		XmlElement payload = new XmlElement("talteza:Response");
		this.addField(payload, "xmlns:talteza", "http://www.six-payment-services.com/");
		if (this.functionGroup != null)
			this.addField(payload, "FunctionGroup", this.functionGroup);
		if (this.function != null)
			this.addField(payload, "Function", this.function);
		if (this.sequenceNumber != null)
			this.addField(payload, "SequenceNumber", this.sequenceNumber.toString());
		if (this.resultCode != null)
			this.addField(payload, "ResultCode", this.resultCode.toString());
		if (this.timeStamp != null)
			this.addField(payload, "TimeStamp", this.timeStamp.format("yyyyMMdd'T'HHmmssZ"));
		if (this.repeat != null)
			this.addField(payload, "Repeat", this.repeat.toString());
		if (this.printData != null)
			this.addTaltezaChild(payload, "talteza:PrintData", this.printData);
		return payload;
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

	public FinTransactionResponse(XmlElement payload) {
		this.functionGroup = null;
		this.function = null;
		this.sequenceNumber = null;
		this.resultCode = null;
		this.timeStamp = null;
		this.repeat = null;
		this.printData = null;

		if (this.hasChild(payload, "FunctionGroup"))
			this.functionGroup = this.getChildText(payload, "FunctionGroup");
		if (this.hasChild(payload, "Function"))
			this.function = this.getChildText(payload, "Function");
		// For each numeric field an empty element reads as 0L. Non-numeric text makes
		// Long.parseLong throw NumberFormatException out of the constructor, so no partly built
		// response is returned.
		if (this.hasChild(payload, "SequenceNumber"))
			this.sequenceNumber = (!this.getChildText(payload, "SequenceNumber").isEmpty()
					? Long.parseLong(this.getChildText(payload, "SequenceNumber"))
					: 0L);
		if (this.hasChild(payload, "ResultCode"))
			this.resultCode = (!this.getChildText(payload, "ResultCode").isEmpty()
					? Long.parseLong(this.getChildText(payload, "ResultCode"))
					: 0L);
		// The TimeStamp text is passed to TerminalInfo with the same pattern that toElement uses
		// to format it.
		if (this.hasChild(payload, "TimeStamp"))
			this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", this.getChildText(payload, "TimeStamp"));
		if (this.hasChild(payload, "Repeat"))
			this.repeat = (!this.getChildText(payload, "Repeat").isEmpty()
					? Long.parseLong(this.getChildText(payload, "Repeat"))
					: 0L);
		if (this.hasTaltezaChild(payload, "talteza:PrintData"))
			this.printData = new PrintData(this.getChild(payload, "talteza:PrintData"));
	}
}
