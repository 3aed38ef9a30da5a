/*
 * Builds an outgoing talteza:Request for the FinTransaction/CollectPoints function. The
 * constructor presets the group and the function, callers fill the optional parts through the
 * setters, and toXml then assembles the element. Header fields become attributes on the root.
 * Amount, TransactionData and MerchantOptionList become child elements, each produced by its own
 * toXml through addChild. Any field left null is omitted rather than written empty.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class CollectPointsRequest extends TransactionRequest2 {

	private String functionGroup = null;
	private String function = null;
	private Long sequenceNumber = null;
	private Amount amount = null;
	private TransactionData transactionData = null;
	private MerchantOptionList merchantOptionList = null;

	public CollectPointsRequest() {
		super();
		setFunctionGroup("FinTransaction");
		setFunction("CollectPoints");
	}

	@Override
	public XmlElement toXml() {
		XmlElement xmlDocument = new XmlElement("talteza:Request");
		// The prefix is declared on the root so that the talteza: prefix on the root and on every
		// child element resolves.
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
		// Children are appended as Amount, TransactionData, MerchantOptionList, whatever order the
		// setters were called in.
		if (amount != null) {
			addChild(xmlDocument, "talteza:Amount", amount);
		}
		if (transactionData != null) {
			addChild(xmlDocument, "talteza:TransactionData", transactionData);
		}
		if (merchantOptionList != null) {
			addChild(xmlDocument, "talteza:MerchantOptionList", merchantOptionList);
		}
		return xmlDocument;
	}

	public void setAmount(Amount amount) {
		this.amount = amount;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public void setFunctionGroup(String functionGroup) {
		this.functionGroup = functionGroup;
	}

	public void setMerchantOptionList(MerchantOptionList merchantOptionList) {
		this.merchantOptionList = merchantOptionList;
	}

	public void setSequenceNumber(Long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void setTransactionData(TransactionData transactionData) {
		this.transactionData = transactionData;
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
