/*
 * Reads a payment reply from a talteza:Response element and can write it back. The constructor
 * looks up each known child and fills only the matching field, leaving absent parts null. Nested
 * parts such as Amount, AmountSaldo, PrintData, TransactionInformation and CardData are parsed by
 * their own types. toElement writes the non-null fields in the same order, so parsing and then
 * serializing keeps the same set of elements, and the getters return the nested objects or null
 * when the reply lacked them.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class PaymentResponse extends TransactionRequest2 {
	private String functionGroup;
	private String function;
	private Long sequenceNumber;
	private Long resultCode;
	private TerminalInfo timeStamp;
	private Amount amount;
	private AmountSaldo amountSaldo;
	/**
	 * Kept as the plain text of talteza:Disclaimer and written back with addTaltezaField under the
	 * same prefixed name.
	 */
	private String disclaimer;
	private PrintData printData;
	private TransactionInformation transactionInformation;
	private CardData cardData;

	public Amount getAmount() {
		return this.amount;
	}

	public AmountSaldo getAmountSaldo() {
		return this.amountSaldo;
	}

	public CardData getCardData() {
		return this.cardData;
	}

	public PrintData getPrintData() {
		return this.printData;
	}

	public TransactionInformation getTransactionInformation() {
		return this.transactionInformation;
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
		// TimeStamp is formatted with yyyyMMdd'T'HHmmssZ, the same pattern the constructor parses
		// it with.
		if (this.timeStamp != null)
			this.addField(payload, "TimeStamp", this.timeStamp.format("yyyyMMdd'T'HHmmssZ"));
		// Nested parts follow the header in the order Amount, AmountSaldo, Disclaimer, PrintData,
		// TransactionInformation, CardData, matching the read order in the constructor.
		if (this.amount != null)
			this.addTaltezaChild(payload, "talteza:Amount", this.amount);
		if (this.amountSaldo != null)
			this.addTaltezaChild(payload, "talteza:AmountSaldo", this.amountSaldo);
		if (this.disclaimer != null)
			this.addTaltezaField(payload, "talteza:Disclaimer", this.disclaimer);
		if (this.printData != null)
			this.addTaltezaChild(payload, "talteza:PrintData", this.printData);
		if (this.transactionInformation != null)
			this.addTaltezaChild(payload, "talteza:TransactionInformation", this.transactionInformation);
		if (this.cardData != null)
			this.addTaltezaChild(payload, "talteza:CardData", this.cardData);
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

	public PaymentResponse(XmlElement payload) {
		this.functionGroup = null;
		this.function = null;
		this.sequenceNumber = null;
		this.resultCode = null;
		this.timeStamp = null;
		this.amount = null;
		this.amountSaldo = null;
		this.disclaimer = null;
		this.printData = null;
		this.transactionInformation = null;
		this.cardData = null;

		// Bare names are used for header fields, and "talteza:"-prefixed names are used for nested
		// parts.
		if (this.hasChild(payload, "FunctionGroup"))
			this.functionGroup = this.getChildText(payload, "FunctionGroup");
		if (this.hasChild(payload, "Function"))
			this.function = this.getChildText(payload, "Function");
		// A present but empty SequenceNumber or ResultCode reads as 0, and a missing one stays
		// null; for example, ResultCode text 5 gives 5. Non-numeric text makes Long.parseLong
		// throw NumberFormatException out of the constructor.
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
		// Each nested lookup is guarded by hasTaltezaChild, so getChild is called only for
		// elements that the check reported as present.
		if (this.hasTaltezaChild(payload, "talteza:Amount"))
			this.amount = new Amount(this.getChild(payload, "talteza:Amount"));
		if (this.hasTaltezaChild(payload, "talteza:AmountSaldo"))
			this.amountSaldo = new AmountSaldo(this.getChild(payload, "talteza:AmountSaldo"));
		if (this.hasTaltezaChild(payload, "talteza:Disclaimer"))
			this.disclaimer = this.getChild(payload, "talteza:Disclaimer").getText();
		if (this.hasTaltezaChild(payload, "talteza:PrintData"))
			this.printData = new PrintData(this.getChild(payload, "talteza:PrintData"));
		if (this.hasTaltezaChild(payload, "talteza:TransactionInformation"))
			this.transactionInformation = new TransactionInformation(
					this.getChild(payload, "talteza:TransactionInformation"));
		if (this.hasTaltezaChild(payload, "talteza:CardData"))
			this.cardData = new CardData(this.getChild(payload, "talteza:CardData"));
	}
}
