/*
 * Builds a NonFinTransaction request as a talteza:Request element, preset to Function
 * CancelReservation. After construction a caller sets the sequence number and transaction data as
 * needed. toElement writes the namespace declaration, the non-null header fields and the nested
 * parts in a fixed order.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class NonFinTransactionRequest extends TransactionRequest2 {
	private String functionGroup;
	private String function;
	private Long sequenceNumber;
	private TransactionData transactionData;
	private MerchantOptionList merchantOptionList;

	@Override
	public XmlElement toElement() {
		XmlElement payload = new XmlElement("talteza:Request");
		this.addField(payload, "xmlns:talteza", "http://www.six-payment-services.com/");
		if (this.functionGroup != null)
			this.addField(payload, "FunctionGroup", this.functionGroup);
		if (this.function != null)
			this.addField(payload, "Function", this.function);
		if (this.sequenceNumber != null)
			this.addField(payload, "SequenceNumber", this.sequenceNumber.toString());
		// TransactionData is serialized by its own toElement under talteza:TransactionData and is
		// left out when null.
		if (this.transactionData != null)
			this.addTaltezaChild(payload, "talteza:TransactionData", this.transactionData);
		if (this.merchantOptionList != null)
			this.addTaltezaChild(payload, "talteza:MerchantOptionList", this.merchantOptionList);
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

	public void setTransactionData(TransactionData value) {
		this.transactionData = value;
	}

	public NonFinTransactionRequest() {
		this.functionGroup = null;
		this.function = null;
		this.sequenceNumber = null;
		this.transactionData = null;
		this.merchantOptionList = null;

		// With these presets a new request names CancelReservation; any other NonFinTransaction
		// function needs setFunction before serialization.
		this.setFunctionGroup("NonFinTransaction");
		this.setFunction("CancelReservation");
	}
}
