/*
 * Builds a FinTransaction request as a talteza:Request element, preset to Function CashAdvance.
 * Callers fill the header, user id, amount, transaction data, merchant options and customer data
 * through the setters. toElement then writes the namespace declaration and each non-null part in
 * that fixed order, passing nested parts to their own toElement. Fields left null are left out
 * rather than written empty.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class FinTransactionRequest extends TransactionRequest2 {
	private String functionGroup;
	private String function;
	private Long sequenceNumber;
	/**
	 * Written as text through Long.toString, so a user id of 12 becomes the text 12 inside
	 * talteza:UsrId.
	 */
	private Long usrId;
	private Amount amount;
	private TransactionData transactionData;
	private MerchantOptionList merchantOptionList;
	private CustomerData customerData;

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
		// Unlike the header fields, UsrId is written as a prefixed talteza element through
		// addTaltezaField.
		if (this.usrId != null)
			this.addTaltezaField(payload, "talteza:UsrId", this.usrId.toString());
		if (this.amount != null)
			this.addTaltezaChild(payload, "talteza:Amount", this.amount);
		// Nested parts are written under prefixed talteza names. An empty CustomerData still
		// produces an empty talteza:CustomerData element, because only a null value skips it.
		if (this.transactionData != null)
			this.addTaltezaChild(payload, "talteza:TransactionData", this.transactionData);
		if (this.merchantOptionList != null)
			this.addTaltezaChild(payload, "talteza:MerchantOptionList", this.merchantOptionList);
		if (this.customerData != null)
			this.addTaltezaChild(payload, "talteza:CustomerData", this.customerData);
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

	public void setUsrId(Long value) {
		this.usrId = value;
	}

	public void setAmount(Amount value) {
		this.amount = value;
	}

	public void setTransactionData(TransactionData value) {
		this.transactionData = value;
	}

	public void setMerchantOptionList(MerchantOptionList value) {
		this.merchantOptionList = value;
	}

	public void setCustomerData(CustomerData value) {
		this.customerData = value;
	}

	public FinTransactionRequest() {
		this.functionGroup = null;
		this.function = null;
		this.sequenceNumber = null;
		this.usrId = null;
		this.amount = null;
		this.transactionData = null;
		this.merchantOptionList = null;
		this.customerData = null;

		// Any other FinTransaction function needs setFunction after construction, because the
		// constructor sets CashAdvance.
		this.setFunctionGroup("FinTransaction");
		this.setFunction("CashAdvance");
	}
}
