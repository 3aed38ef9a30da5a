/*
 * Reads a counters reply from a talteza:Response and can serialize it again. The constructor fills
 * the header fields and at most one Counters object from the matching children, leaving absent
 * ones null. toElement writes back only the non-null fields, in a fixed order that ends with
 * talteza:Counters. Callers read the parsed counters through getCounters, which returns null when
 * the element was missing.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class CountersResponse extends TransactionRequest2 {
	private String functionGroup;
	private String function;
	private Long sequenceNumber;
	private Long resultCode;
	private TerminalInfo timeStamp;
	private Counters counters;

	public Counters getCounters() {
		return this.counters;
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
		// The timestamp is written with the same yyyyMMdd'T'HHmmssZ pattern that the constructor
		// uses to read it.
		if (this.timeStamp != null)
			this.addField(payload, "TimeStamp", this.timeStamp.format("yyyyMMdd'T'HHmmssZ"));
		if (this.counters != null)
			this.addTaltezaChild(payload, "talteza:Counters", this.counters);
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

	public CountersResponse(XmlElement payload) {
		this.functionGroup = null;
		this.function = null;
		this.sequenceNumber = null;
		this.resultCode = null;
		this.timeStamp = null;
		this.counters = null;

		// Header fields use bare names, while Counters uses the "talteza:"-prefixed lookup.
		if (this.hasChild(payload, "FunctionGroup"))
			this.functionGroup = this.getChildText(payload, "FunctionGroup");
		if (this.hasChild(payload, "Function"))
			this.function = this.getChildText(payload, "Function");
		// Empty SequenceNumber or ResultCode text becomes 0, and absent elements stay null.
		// Non-numeric text makes Long.parseLong throw NumberFormatException out of the
		// constructor. For example, ResultCode text 0 and an empty ResultCode both read as 0.
		if (this.hasChild(payload, "SequenceNumber"))
			this.sequenceNumber = (!this.getChildText(payload, "SequenceNumber").isEmpty()
					? Long.parseLong(this.getChildText(payload, "SequenceNumber"))
					: 0L);
		if (this.hasChild(payload, "ResultCode"))
			this.resultCode = (!this.getChildText(payload, "ResultCode").isEmpty()
					? Long.parseLong(this.getChildText(payload, "ResultCode"))
					: 0L);
		if (this.hasChild(payload, "TimeStamp"))
			this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", this.getChildText(payload, "TimeStamp"));
		if (this.hasTaltezaChild(payload, "talteza:Counters"))
			this.counters = new Counters(this.getChild(payload, "talteza:Counters"));
	}
}
