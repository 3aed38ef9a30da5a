/*
 * Reads a balance reply from a talteza:Response element and can write it back. The constructor
 * checks each known child in turn and fills only the matching field, so any absent part stays
 * null. toElement then writes the non-null fields in the same order, so parsing and then
 * serializing leaves absent elements out instead of creating empty ones. Header values are plain
 * fields, while amounts, card, print and transaction details are handled by their own XmlObject
 * types built from the matching child.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class BalanceResponse extends TransactionRequest2 {
	private String functionGroup;
	private String function;
	private Long sequenceNumber;
	private Long resultCode;
	/**
	 * Built from the TimeStamp text with the pattern yyyyMMdd'T'HHmmssZ and written back by format
	 * with the same pattern, so both directions must keep one pattern.
	 */
	private TerminalInfo timeStamp;
	private TransactionInformation transactionInformation;
	private Amount amount;
	private AmountSaldo amountSaldo;
	private String disclaimer;
	private CardData cardData;
	private PrintData printData;

	/**
	 * These getters return the parsed nested objects, or null for any part the response did not
	 * contain.
	 */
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
		if (this.timeStamp != null)
			this.addField(payload, "TimeStamp", this.timeStamp.format("yyyyMMdd'T'HHmmssZ"));
		// Nested parts are serialized through their own toElement via addTaltezaChild, under the
		// same prefixed name the constructor reads them from.
		if (this.transactionInformation != null)
			this.addTaltezaChild(payload, "talteza:TransactionInformation", this.transactionInformation);
		if (this.amount != null)
			this.addTaltezaChild(payload, "talteza:Amount", this.amount);
		if (this.amountSaldo != null)
			this.addTaltezaChild(payload, "talteza:AmountSaldo", this.amountSaldo);
		if (this.disclaimer != null)
			this.addTaltezaField(payload, "talteza:Disclaimer", this.disclaimer);
		if (this.cardData != null)
			this.addTaltezaChild(payload, "talteza:CardData", this.cardData);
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

	public BalanceResponse(XmlElement payload) {
		this.functionGroup = null;
		this.function = null;
		this.sequenceNumber = null;
		this.resultCode = null;
		this.timeStamp = null;
		this.transactionInformation = null;
		this.amount = null;
		this.amountSaldo = null;
		this.disclaimer = null;
		this.cardData = null;
		this.printData = null;

		// Plain fields are looked up by bare name. Nested objects are looked up by their
		// "talteza:"-prefixed name through hasTaltezaChild.
		if (this.hasChild(payload, "FunctionGroup"))
			this.functionGroup = this.getChildText(payload, "FunctionGroup");
		if (this.hasChild(payload, "Function"))
			this.function = this.getChildText(payload, "Function");
		// An element that is present but empty reads as 0, and a missing one leaves the field
		// null. For example, text 42 gives 42 and an empty SequenceNumber gives 0. Non-numeric
		// text makes Long.parseLong throw NumberFormatException, which aborts the whole
		// constructor.
		if (this.hasChild(payload, "SequenceNumber"))
			this.sequenceNumber = (!this.getChildText(payload, "SequenceNumber").isEmpty()
					? Long.parseLong(this.getChildText(payload, "SequenceNumber"))
					: 0L);
		// ResultCode follows the same rule: empty text becomes 0L and an absent element stays
		// null.
		if (this.hasChild(payload, "ResultCode"))
			this.resultCode = (!this.getChildText(payload, "ResultCode").isEmpty()
					? Long.parseLong(this.getChildText(payload, "ResultCode"))
					: 0L);
		if (this.hasChild(payload, "TimeStamp"))
			this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", this.getChildText(payload, "TimeStamp"));
		if (this.hasTaltezaChild(payload, "talteza:TransactionInformation"))
			this.transactionInformation = new TransactionInformation(
					this.getChild(payload, "talteza:TransactionInformation"));
		if (this.hasTaltezaChild(payload, "talteza:Amount"))
			this.amount = new Amount(this.getChild(payload, "talteza:Amount"));
		if (this.hasTaltezaChild(payload, "talteza:AmountSaldo"))
			this.amountSaldo = new AmountSaldo(this.getChild(payload, "talteza:AmountSaldo"));
		// Disclaimer is kept as plain text rather than an object. toElement writes it back with
		// addTaltezaField under the same prefixed name.
		if (this.hasTaltezaChild(payload, "talteza:Disclaimer"))
			this.disclaimer = this.getChild(payload, "talteza:Disclaimer").getText();
		if (this.hasTaltezaChild(payload, "talteza:CardData"))
			this.cardData = new CardData(this.getChild(payload, "talteza:CardData"));
		if (this.hasTaltezaChild(payload, "talteza:PrintData"))
			this.printData = new PrintData(this.getChild(payload, "talteza:PrintData"));
	}
}
