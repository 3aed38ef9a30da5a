/*
 * Reads a talteza:Response for a payment into header fields and up to eleven optional parts, and
 * writes them back in toXml. The constructor checks each header attribute and each child element
 * by name and fills the matching field only when it is present, leaving the rest null. There are
 * no setters, so the fields hold only what the input had. Structured children are passed to their
 * own types, which parse their contents, while DccDisclaimer and Disclaimer are kept as plain
 * text. toXml emits the header as attributes and then each non-null part as a child in a fixed
 * order, so the output order does not depend on the input order.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * Represents a Response.
 */
public class PaymentResponse2 extends TransactionRequest2 {
	/**
	 * Header fields; null means the attribute was absent, and toXml uses that to skip it.
	 */
	private String functionGroup    		        = null;
	private String function         		        = null;
	private Long   sequenceNumber   		        = null;
	private Long   resultCode       		        = null;
	private TerminalInfo timeStamp  		        = null;
	/**
	 * Optional body parts; each is set only when its talteza: child exists in the input.
	 */
	private Amount amount                           = null;
    private DccAmount amountDcc                     = null;
	private Basket basket                           = null;
	private AdditionalInfoList additionalInfoList   = null;
	private PrintData printData                     = null;
    private String dccDisclaimer                    = null;
    private String disclaimer                       = null;
    private AmountSaldo amountSaldo                 = null;
    private CardData cardData 		                = null;
    private TransactionInformation transactionInformation = null;
    private CustomerData customerData               = null;
	
	/**
	 * Reads a response element. Child elements are looked up by their prefixed names, so they are
	 * found only when they carry the talteza: prefix.
	 */
	public PaymentResponse2(XmlElement response) {

		if (hasAttribute(response,"FunctionGroup"))
			functionGroup = getAttribute(response,"FunctionGroup");
		if (hasAttribute(response,"Function"))
			function = getAttribute(response, "Function");
		// Present but empty gives 0, so SequenceNumber="" is written back as "0". Non-numeric text
		// throws NumberFormatException out of the constructor.
		if (hasAttribute(response,"SequenceNumber"))
			sequenceNumber = !getAttribute(response, "SequenceNumber").isEmpty() ? Long.parseLong(getAttribute(response, "SequenceNumber")) : 0;
		// ResultCode follows the same rule: absent stays null, empty becomes 0, and non-numeric
		// text throws.
		if (hasAttribute(response,"ResultCode"))
			resultCode = !getAttribute(response, "ResultCode").isEmpty() ? Long.parseLong(getAttribute(response, "ResultCode")) : 0;
		// The pattern reads eight date digits, a literal T, six time digits and a zone offset, and
		// toXml formats with the same pattern.
		if (hasAttribute(response,"TimeStamp"))
			timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(response, "TimeStamp"));
        if (hasElement(response, "talteza:Amount"))
            amount = new Amount(getElement(response,"talteza:Amount"));
        // The child named talteza:AmountDcc fills the amountDcc field and is written back under
        // that same name.
        if (hasElement(response, "talteza:AmountDcc"))
            amountDcc = new DccAmount(getElement(response,"talteza:AmountDcc"));
        if (hasElement(response, "talteza:Basket"))
            basket = new Basket(getElement(response, "talteza:Basket"));
        if (hasElement(response, "talteza:AdditionalInfoList"))
            additionalInfoList = new AdditionalInfoList(getElement(response, "talteza:AdditionalInfoList"));
        if (hasElement(response, "talteza:PrintData"))
            printData = new PrintData(getElement(response,"talteza:PrintData"));
        // Only the element's text is stored, so toXml rebuilds DccDisclaimer as a plain text
        // element from that string.
        if (hasElement(response, "talteza:DccDisclaimer"))
            dccDisclaimer = getElement(response, "talteza:DccDisclaimer").getText();
        if (hasElement(response, "talteza:Disclaimer"))
            disclaimer = getElement(response, "talteza:Disclaimer").getText();
        if (hasElement(response, "talteza:AmountSaldo"))
            amountSaldo = new AmountSaldo(getElement(response, "talteza:AmountSaldo"));
        if (hasElement(response, "talteza:CardData"))
            cardData = new CardData(getElement(response, "talteza:CardData"));
        if (hasElement(response, "talteza:TransactionInformation"))
            transactionInformation = new TransactionInformation(getElement(response,"talteza:TransactionInformation"));
        // Each part is read independently, so a missing child leaves only its own field null and
        // does not affect the others.
        if (hasElement(response, "talteza:CustomerData"))
            customerData = new CustomerData(getElement(response, "talteza:CustomerData"));
	}
	
	/**
	 * Each getter returns the stored object itself, or null when the part was absent from the
	 * input.
	 */
	public AdditionalInfoList getAdditionalInfoList() {
        return additionalInfoList;
    }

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

    public TransactionInformation getTransactionInformation() {
        return transactionInformation;
    }
	
	/**
	 * Creates a new XmlElement containing the payload.
	 * @return The new XmlElement.
	 */
	@Override
	public XmlElement toXml() {
	    
		final XmlElement payload = new XmlElement("talteza:Response");
		
		// The namespace is always declared so the talteza: prefix on this element and its children
		// resolves.
		setAttribute(payload, "xmlns:talteza","http://www.six-payment-services.com/");
		if (functionGroup != null)
			setAttribute(payload, "FunctionGroup", functionGroup);
		if (function != null)
			setAttribute(payload, "Function", function);
		if (sequenceNumber != null)
			setAttribute(payload, "SequenceNumber", sequenceNumber.toString());
		if (resultCode!=null)
			setAttribute(payload, "ResultCode", resultCode.toString());
		// Uses the same pattern as the constructor, so a time stamp read in is written out in the
		// same layout.
		if (timeStamp != null)
			setAttribute(payload, "TimeStamp", timeStamp.format("yyyyMMdd'T'HHmmssZ"));
        // From here the child order is fixed: Amount, AmountDcc, Basket, AdditionalInfoList,
        // PrintData, DccDisclaimer, Disclaimer, AmountSaldo, CardData, TransactionInformation,
        // CustomerData.
        if (amount != null)
            addElement(payload, "talteza:Amount", amount);
		if (amountDcc != null)
            addElement(payload, "talteza:AmountDcc", amountDcc);
        if (basket != null)
            addElement(payload, "talteza:Basket", basket);
        if (additionalInfoList != null)
            addElement(payload, "talteza:AdditionalInfoList", additionalInfoList);
		if (printData != null)
            addElement(payload, "talteza:PrintData", printData);
        // The disclaimers are rebuilt as text elements from the stored strings; an empty string
        // still produces an empty element.
        if (dccDisclaimer != null)
            addTextElement(payload, "talteza:DccDisclaimer", dccDisclaimer);
        if (disclaimer != null)
            addTextElement(payload, "talteza:Disclaimer", disclaimer);
        if (amountSaldo != null)
            addElement(payload, "talteza:AmountSaldo", amountSaldo);
        if(cardData != null)
            addElement(payload, "talteza:CardData", cardData);
        if (transactionInformation != null)
            addElement(payload, "talteza:TransactionInformation", transactionInformation);
        if (customerData != null)
            addElement(payload, "talteza:CustomerData", customerData);
		return payload;
	}
	@Override
	public String getFunction() {
		return function;
	}

	@Override
	public String getFunctionGroup() {
		return functionGroup;
	}

	@Override
	public Long getSequenceNumber() {
		return sequenceNumber;
	}
}
