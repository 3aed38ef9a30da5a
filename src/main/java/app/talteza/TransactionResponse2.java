/*
 * Turns a full transaction talteza:Response element into typed fields and writes it back with
 * toXml. Besides the scalar attributes, the TimeStamp handed to TerminalInfo, and the amount,
 * card, print and customer children, it also reads a basket, an additional-info list, a tip amount
 * and a loyalty cashback amount. The constructor fills each field from its own attribute or child,
 * and each nested type builds itself from its element. toXml walks the fields in a fixed order to
 * rebuild the element. The class sits under TransactionRequest2 and supplies its function, group
 * and sequence getters from the parsed attributes.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * Parsed form of a talteza:Response for a transaction. Every attribute and child element is
 * optional. Absent ones stay null and toXml leaves them out again, so parsing and then writing
 * keeps the same set of parts.
 */
public class TransactionResponse2 extends TransactionRequest2 {
	private String functionGroup = null;
	private String function = null;
	private Long sequenceNumber = null;
	/**
	 * ResultCode as a number: null when the attribute is missing, 0 when it is present but empty.
	 */
	private Long resultCode = null;
	/**
	 * Created and formatted with one shared pattern string. Changing it in only one place would
	 * make toXml emit a different format from the one that was parsed.
	 */
	private TerminalInfo timeStamp = null;
	private TransactionInformation transactionInformation = null;
	private Amount amount = null;
	private DueAmount amountDue = null;
	private DccAmount amountDcc = null;
	private AmountSaldo amountSaldo = null;
	private String dccDisclaimer = null;
	private String disclaimer = null;
	private CardData cardData = null;
	private PrintData printData = null;
	private CustomerData customerData = null;
	private Basket basket = null;

	private AdditionalInfoList additionalInfoList = null;
	private TipAmount amountTip = null;

	private LoyaltyCashbackAmount loyaltyCashbackAmount = null;


	public TransactionResponse2(XmlElement xmlResponse) {
		if (hasAttribute(xmlResponse,"FunctionGroup")) {
			this.functionGroup = getAttribute(xmlResponse,"FunctionGroup");
		}
		if (hasAttribute(xmlResponse,"Function")) {
			this.function = getAttribute(xmlResponse,"Function");
		}
		if (hasAttribute(xmlResponse,"SequenceNumber")) {
			// Empty text gives 0 and digits such as "42" give 42. Any other text makes
			// Long.parseLong throw NumberFormatException, so no partly built response is returned.
			this.sequenceNumber = !getAttribute(xmlResponse,"SequenceNumber").isEmpty() ? Long.parseLong(getAttribute(xmlResponse,"SequenceNumber")) : 0;
		}
		if (hasAttribute(xmlResponse,"ResultCode")) {
			this.resultCode = !getAttribute(xmlResponse,"ResultCode").isEmpty() ? Long.parseLong(getAttribute(xmlResponse,"ResultCode")) : 0;
		}

		if (hasAttribute(xmlResponse,"TimeStamp")) {
	    	// TerminalInfo receives both the pattern and the raw attribute text and does the
	    	// parsing itself.
	    	this.timeStamp= new TerminalInfo("yyyyMMdd'T'HHmmssZ",getAttribute(xmlResponse,"TimeStamp"));
	    }
		if (hasElement(xmlResponse,"talteza:TransactionInformation")) {
			this.transactionInformation = new TransactionInformation(getElement(xmlResponse,"talteza:TransactionInformation"));
		}
	    if (hasElement(xmlResponse,"talteza:Amount")) {
	    	this.amount = new Amount(getElement(xmlResponse,"talteza:Amount"));
	    }
	    if (hasElement(xmlResponse,"talteza:AmountDue")) {
	    	this.amountDue = new DueAmount(getElement(xmlResponse,"talteza:AmountDue"));
	    }
		if (hasElement(xmlResponse,"talteza:AmountDcc")) {
					this.amountDcc = new DccAmount(getElement(xmlResponse,"talteza:AmountDcc"));
		}
		if (hasElement(xmlResponse,"talteza:AmountSaldo")) {
			this.amountSaldo = new AmountSaldo(getElement(xmlResponse,"talteza:AmountSaldo"));
		}
		if (hasElement(xmlResponse,"talteza:DccDisclaimer")) {
			// Only the element's text is kept; toXml wraps it again with addTextElement.
			this.dccDisclaimer = getElement(xmlResponse,"talteza:DccDisclaimer").getText();
		}
		if (hasElement(xmlResponse,"talteza:Disclaimer")) {
			this.disclaimer = getElement(xmlResponse,"talteza:Disclaimer").getText();
		}
		if (hasElement(xmlResponse,"talteza:CardData")) {
			this.cardData = new CardData(getElement(xmlResponse,"talteza:CardData"));
		}
		if (hasElement(xmlResponse,"talteza:PrintData")) {
			this.printData = new PrintData(getElement(xmlResponse,"talteza:PrintData"));
		}
		if (hasElement(xmlResponse,"talteza:CustomerData")) {
			this.customerData = new CustomerData(getElement(xmlResponse,"talteza:CustomerData"));
		}

		// Basket is one of the four children this class reads beyond those of
		// ShortTransactionResponse.
		if (hasElement(xmlResponse,"talteza:Basket")) {
			this.basket = new Basket(getElement(xmlResponse,"talteza:Basket"));
		}

		// Read as a whole list element; AdditionalInfoList parses its entries, not this
		// constructor.
		if (hasElement(xmlResponse,"talteza:AdditionalInfoList")) {
			this.additionalInfoList = new AdditionalInfoList(getElement(xmlResponse,"talteza:AdditionalInfoList"));
		}
		if (hasElement(xmlResponse,"talteza:AmountTip")) {
			this.amountTip = new TipAmount(getElement(xmlResponse,"talteza:AmountTip"));
		}
		if (hasElement(xmlResponse,"talteza:LoyaltyCashbackAmount")) {
			this.loyaltyCashbackAmount = new LoyaltyCashbackAmount(getElement(xmlResponse,"talteza:LoyaltyCashbackAmount"));
		}
	}

    @Override
    public XmlElement toXml() {
    	// Output order is fixed by the sequence below, not by the input. AmountTip, for instance,
    	// goes after Basket and AdditionalInfoList even if it came earlier in the parsed element.
    	XmlElement xmlResponse = new XmlElement("talteza:Response");
    	// Declares the talteza prefix that every element name here uses.
    	setAttribute(xmlResponse,"xmlns:talteza","http://www.six-payment-services.com/");
		if (this.functionGroup != null) {
			setAttribute(xmlResponse,"FunctionGroup", this.functionGroup);
		}
		if (this.function != null) {
			setAttribute(xmlResponse,"Function", this.function);
		}
		if (this.sequenceNumber != null) {
			setAttribute(xmlResponse,"SequenceNumber", this.sequenceNumber.toString());
		}
		if (this.resultCode != null) {
			setAttribute(xmlResponse,"ResultCode", this.resultCode.toString());
		}
		if (this.timeStamp != null) {
			// Written with the same pattern it was parsed with in the constructor.
			setAttribute(xmlResponse,"TimeStamp", this.timeStamp.format("yyyyMMdd'T'HHmmssZ"));
		}
		if (this.transactionInformation != null) {
			addElement(xmlResponse,"talteza:TransactionInformation", this.transactionInformation);
		}
		if (this.amount != null) {
			addElement(xmlResponse,"talteza:Amount", this.amount);
		}
		if (this.amountDue != null) {
			addElement(xmlResponse,"talteza:AmountDue", this.amountDue);
		}
		if (this.amountDcc != null) {
			addElement(xmlResponse,"talteza:AmountDcc", this.amountDcc);
		}
		if (this.amountSaldo != null) {
			addElement(xmlResponse,"talteza:AmountSaldo", this.amountSaldo);
		}
		if (this.dccDisclaimer != null) {
			addTextElement(xmlResponse,"talteza:DccDisclaimer", this.dccDisclaimer);
		}
		if (this.disclaimer != null) {
			addTextElement(xmlResponse,"talteza:Disclaimer", this.disclaimer);
		}
		if (this.cardData != null) {
			addElement(xmlResponse,"talteza:CardData", this.cardData);
		}
		if (this.printData != null) {
			addElement(xmlResponse,"talteza:PrintData", this.printData);
		}
		if (this.customerData != null) {
			addElement(xmlResponse,"talteza:CustomerData", this.customerData);
		}
		// Basket and the three later children are written after CustomerData, so they always come
		// at the end of the element.
		if (this.basket != null) {
			addElement(xmlResponse,"talteza:Basket", this.basket);
		}

		if (this.additionalInfoList != null) {
			addElement(xmlResponse,"talteza:AdditionalInfoList", this.additionalInfoList);
		}
		if (this.amountTip != null) {
			addElement(xmlResponse,"talteza:AmountTip", this.amountTip);
		}
		if (this.loyaltyCashbackAmount != null) {
			addElement(xmlResponse,"talteza:LoyaltyCashbackAmount", this.loyaltyCashbackAmount);
		}
		return xmlResponse;
	}

	/**
	 * Returns null when the response had no AdditionalInfoList element.
	 */
	public AdditionalInfoList getAdditionalInfoList() {
		return additionalInfoList;
	}

	@Override
	public String getFunction() {
		return this.function;
	}

	@Override
	public String getFunctionGroup() {
		return this.functionGroup;
	}

	/**
	 * Returns the parsed SequenceNumber attribute: null if it was absent, 0 if it was empty.
	 */
	@Override
	public Long getSequenceNumber() {
		return this.sequenceNumber;
	}

	/**
	 * Each amount getter returns the object built in the constructor, or null when its element was
	 * absent.
	 */
	public Amount getAmount() {
		return amount;
	}

	public DccAmount getAmountDcc() {
		return amountDcc;
	}

	public DueAmount getAmountDue() {
		return amountDue;
	}

	public AmountSaldo getAmountSaldo() {
		return amountSaldo;
	}

	/**
	 * Null unless a talteza:AmountTip child was present.
	 */
	public TipAmount getAmountTip() {
		return amountTip;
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

	/**
	 * Null unless the response carried a talteza:LoyaltyCashbackAmount child.
	 */
	public LoyaltyCashbackAmount getLoyaltyCashbackAmount() {
		return loyaltyCashbackAmount;
	}

	public PrintData getPrintData() {
		return printData;
	}

	public TransactionInformation getTransactionInformation() {
		return transactionInformation;
	}
}
