/*
 * Builds an outgoing talteza:Request for the FinTransaction/Combined function. The constructor
 * presets the group and the function, and callers set the other optional parts before calling
 * toXml. toXml turns the header fields into root attributes and the rest into children in a fixed
 * order. Language is the only part written as a plain text element; the other children come from
 * their own objects' toXml through addChild. Null fields are skipped, so a part that was never set
 * leaves no element behind.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class CombinedRequest extends TransactionRequest2 {

	private String functionGroup = null;
	private String function = null;
	private Long sequenceNumber = null;
	private Amount amount = null;
	private AmountOther amountOther = null;
	/**
	 * This plain string is written as the text of a talteza:Language child, not as an attribute.
	 */
	private String language = null;
	private TransactionData transactionData = null;
	private MerchantOptionList merchantOptionList = null;

	/**
	 * These two calls preset the function identity, and callers may still overwrite either value
	 * through the setters.
	 */
	public CombinedRequest() {
		super();
		setFunctionGroup("FinTransaction");
		setFunction("Combined");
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
		if (amount != null) {
			addChild(xmlDocument, "talteza:Amount", amount);
		}
		if (amountOther != null) {
			addChild(xmlDocument, "talteza:AmountOther", amountOther);
		}
		// This block sits between AmountOther and TransactionData, so moving it changes the child
		// order in the produced element.
		if (language != null) {
			addTextChild(xmlDocument, "talteza:Language", language);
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

	public void setAmountOther(AmountOther amountOther) {
		this.amountOther = amountOther;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public void setFunctionGroup(String functionGroup) {
		this.functionGroup = functionGroup;
	}

	public void setLanguage(String language) {
		this.language = language;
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
