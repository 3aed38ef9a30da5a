/*
 * Parses an incoming talteza:Response for a financial transaction and can write it back out. The
 * constructor reads the header attributes first, then each optional child. DccDisclaimer and
 * Disclaimer are kept as plain text, and every other child is built by its own class from the
 * child element. toXml walks the same fields in the same order, with the same element names and
 * timestamp pattern, so a change on one side must be matched on the other.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * Read-only view of a talteza:Response for financial functions. Fields are filled only by the
 * constructor, and any attribute or child missing from the input stays null.
 */
public class FinancialResponse extends TransactionRequest2 {

	/**
	 * Copied verbatim from the FunctionGroup attribute; nothing checks it against an expected
	 * group.
	 */
	private String functionGroup = null;
	private String function = null;
	private Long sequenceNumber = null;
	private Long resultCode = null;
	private TerminalInfo timeStamp = null;
	private TransactionInformation transactionInformation = null;
	private Amount amount = null;
	/**
	 * Read from the talteza:AmountDcc element into the class DccAmount. The field, element and
	 * class names differ, so all three must be kept in step when renaming.
	 */
	private DccAmount amountDcc = null;
	private AmountSaldo amountSaldo = null;
	private String dccDisclaimer = null;
	private String disclaimer = null;
	private CardData cardData = null;
	private PrintData printData = null;
	private CustomerData customerData = null;
	private Basket basket = null;
	private AdditionalInfoList additionalInfoList = null;

	public FinancialResponse(XmlElement xmlDocument) {
		if (hasAttribute(xmlDocument, "FunctionGroup")) {
			functionGroup = getAttribute(xmlDocument, "FunctionGroup");
		}
		if (hasAttribute(xmlDocument, "Function")) {
			function = getAttribute(xmlDocument, "Function");
		}
		if (hasAttribute(xmlDocument, "SequenceNumber")) {
			// An empty SequenceNumber becomes 0 instead of null. Non-numeric text makes
			// Long.parseLong throw NumberFormatException, which leaves the constructor and the
			// response stays unparsed.
			sequenceNumber = (!getAttribute(xmlDocument, "SequenceNumber").isEmpty()) ? Long.parseLong(getAttribute(xmlDocument, "SequenceNumber")) : 0;
		}
		if (hasAttribute(xmlDocument, "ResultCode")) {
			// ResultCode follows the same rule, so ResultCode="00" parses to 0 and toXml writes it
			// back as "0"; leading zeros are not preserved.
			resultCode = (!getAttribute(xmlDocument, "ResultCode").isEmpty()) ? Long.parseLong(getAttribute(xmlDocument, "ResultCode")) : 0;
		}
		if (hasAttribute(xmlDocument, "TimeStamp")) {
			// The same pattern string appears in toXml, and changing only one of them makes the
			// output differ from the input.
			timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(xmlDocument, "TimeStamp"));
		}
		if (hasChild(xmlDocument, "talteza:TransactionInformation")) {
			transactionInformation = new TransactionInformation(getChild(xmlDocument, "talteza:TransactionInformation"));
		}
		if (hasChild(xmlDocument, "talteza:Amount")) {
			amount = new Amount(getChild(xmlDocument, "talteza:Amount"));
		}
		if (hasChild(xmlDocument, "talteza:AmountDcc")) {
			amountDcc = new DccAmount(getChild(xmlDocument, "talteza:AmountDcc"));
		}
		if (hasChild(xmlDocument, "talteza:AmountSaldo")) {
			amountSaldo = new AmountSaldo(getChild(xmlDocument, "talteza:AmountSaldo"));
		}
		if (hasChild(xmlDocument, "talteza:DccDisclaimer")) {
			// Stored as element text rather than a structured object, and written back as a text
			// child.
			dccDisclaimer = getChild(xmlDocument, "talteza:DccDisclaimer").getText();
		}
		if (hasChild(xmlDocument, "talteza:Disclaimer")) {
			disclaimer = getChild(xmlDocument, "talteza:Disclaimer").getText();
		}
		if (hasChild(xmlDocument, "talteza:CardData")) {
			cardData = new CardData(getChild(xmlDocument, "talteza:CardData"));
		}
		if (hasChild(xmlDocument, "talteza:PrintData")) {
			printData = new PrintData(getChild(xmlDocument, "talteza:PrintData"));
		}
		if (hasChild(xmlDocument, "talteza:CustomerData")) {
			customerData = new CustomerData(getChild(xmlDocument, "talteza:CustomerData"));
		}
		if (hasChild(xmlDocument, "talteza:Basket")) {
			basket = new Basket(getChild(xmlDocument, "talteza:Basket"));
		}
		// Read last, matching its place as the final child that toXml writes.
		if (hasChild(xmlDocument, "talteza:AdditionalInfoList")) {
			additionalInfoList = new AdditionalInfoList(getChild(xmlDocument, "talteza:AdditionalInfoList"));
		}
	}

	@Override
	public XmlElement toXml() {
		XmlElement xmlDocument = new XmlElement("talteza:Response");
		// Declares the namespace bound to the "talteza:" prefix that every element name below uses.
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
		// Children are emitted in a fixed order regardless of input order, from
		// TransactionInformation first to AdditionalInfoList last.
		if (transactionInformation != null) {
			addChild(xmlDocument, "talteza:TransactionInformation", transactionInformation);
		}
		if (amount != null) {
			addChild(xmlDocument, "talteza:Amount", amount);
		}
		if (amountDcc != null) {
			addChild(xmlDocument, "talteza:AmountDcc", amountDcc);
		}
		if (amountSaldo != null) {
			addChild(xmlDocument, "talteza:AmountSaldo", amountSaldo);
		}
		// An empty string is still written as a child, since only null skips it.
		if (dccDisclaimer != null) {
			addTextChild(xmlDocument, "talteza:DccDisclaimer", dccDisclaimer);
		}
		if (disclaimer != null) {
			addTextChild(xmlDocument, "talteza:Disclaimer", disclaimer);
		}
		if (cardData != null) {
			addChild(xmlDocument, "talteza:CardData", cardData);
		}
		if (printData != null) {
			addChild(xmlDocument, "talteza:PrintData", printData);
		}
		if (customerData != null) {
			addChild(xmlDocument, "talteza:CustomerData", customerData);
		}
		if (basket != null) {
			addChild(xmlDocument, "talteza:Basket", basket);
		}
		if (additionalInfoList != null) {
			addChild(xmlDocument, "talteza:AdditionalInfoList", additionalInfoList);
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
	 * Returns the stored object itself, not a copy, so any change made to it shows up in later
	 * toXml output.
	 */
	public Amount getAmount() {
		return amount;
	}

	public DccAmount getAmountDcc() {
		return amountDcc;
	}

	public AmountSaldo getAmountSaldo() {
		return amountSaldo;
	}

	public Basket getBasket() {
		return basket;
	}

	public CardData getCardData() {
		return cardData;
	}

	public String getDccDisclaimer() {
		return dccDisclaimer;
	}

	public PrintData getPrintData() {
		return printData;
	}

	/**
	 * Returns null when the response lacked a talteza:TransactionInformation child.
	 */
	public TransactionInformation getTransactionInformation() {
		return transactionInformation;
	}
}
