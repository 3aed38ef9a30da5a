/*
 * Reads a response element into fields and can write them back as a talteza:Response element.
 * Header values are taken only when the root carries the matching attribute, and body parts are
 * built only when their child element is present, so any absent part stays null. toXml writes the
 * namespace declaration first, then each non-null header as an attribute and each non-null part as
 * a child in a fixed sequence. It holds the same parts as PaymentResponse3 except for a tip
 * amount.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class PreAuthorizationResponse extends TransactionRequest2 {
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long resultCode = null;
    /**
     * Holds the parsed timestamp; null if the root had no TimeStamp attribute.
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

    public PreAuthorizationResponse(XmlElement root) {
        if (hasAttribute(root, "FunctionGroup"))
            this.functionGroup = getChildText(root, "FunctionGroup");
        if (hasAttribute(root, "Function"))
            this.function = getChildText(root, "Function");
        // An attribute with empty text yields 0; any other text must parse as a long or
        // NumberFormatException escapes, so "7" becomes 7 but "-" throws.
        if (hasAttribute(root, "SequenceNumber"))
            this.sequenceNumber = getChildText(root, "SequenceNumber").isEmpty() ? 0L : Long.parseLong(getChildText(root, "SequenceNumber"));
        // Same empty-to-0 rule; a missing attribute keeps resultCode null, which is distinct from
        // 0.
        if (hasAttribute(root, "ResultCode"))
            this.resultCode = getChildText(root, "ResultCode").isEmpty() ? 0L : Long.parseLong(getChildText(root, "ResultCode"));
        // Parsing uses the pattern yyyyMMdd'T'HHmmssZ and toXml formats with the identical string;
        // changing one without the other would write a different layout than is read.
        if (hasAttribute(root, "TimeStamp"))
            this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getChildText(root, "TimeStamp"));

        if (hasChild(root, "talteza:TransactionInformation"))
            this.transactionInformation = new TransactionInformation(getChild(root, "talteza:TransactionInformation"));
        if (hasChild(root, "talteza:Amount"))
            this.amount = new Amount(getChild(root, "talteza:Amount"));
        if (hasChild(root, "talteza:AmountDue"))
            this.amountDue = new DueAmount(getChild(root, "talteza:AmountDue"));
        if (hasChild(root, "talteza:AmountDcc"))
            this.amountDcc = new DccAmount(getChild(root, "talteza:AmountDcc"));
        if (hasChild(root, "talteza:AmountSaldo"))
            this.amountSaldo = new AmountSaldo(getChild(root, "talteza:AmountSaldo"));
        // Disclaimers stay plain strings taken from the child's text, unlike the parts above,
        // which get their own wrapper objects.
        if (hasChild(root, "talteza:DccDisclaimer"))
            this.dccDisclaimer = getChild(root, "talteza:DccDisclaimer").getText();
        if (hasChild(root, "talteza:Disclaimer"))
            this.disclaimer = getChild(root, "talteza:Disclaimer").getText();
        if (hasChild(root, "talteza:CardData"))
            this.cardData = new CardData(getChild(root, "talteza:CardData"));
        if (hasChild(root, "talteza:PrintData"))
            this.printData = new PrintData(getChild(root, "talteza:PrintData"));
        if (hasChild(root, "talteza:CustomerData"))
            this.customerData = new CustomerData(getChild(root, "talteza:CustomerData"));
    }

    @Override
    public XmlElement toXml() {
        // The root name is fixed; it is not copied from the parsed element.
        XmlElement element = new XmlElement("talteza:Response");

        // The prefix is always declared because every child name below uses the talteza: prefix.
        setAttribute(element, "xmlns:talteza", "http://www.six-payment-services.com/");
        if (this.functionGroup != null) setAttribute(element, "FunctionGroup", this.functionGroup);
        if (this.function != null) setAttribute(element, "Function", this.function);
        // A sequence number read from empty text is stored as 0, so it comes back out as the
        // attribute value 0.
        if (this.sequenceNumber != null) setAttribute(element, "SequenceNumber", this.sequenceNumber.toString());
        if (this.resultCode != null) setAttribute(element, "ResultCode", this.resultCode.toString());
        if (this.timeStamp != null) setAttribute(element, "TimeStamp", this.timeStamp.format("yyyyMMdd'T'HHmmssZ"));

        // Body children follow the sequence of these calls, which matches the sequence of the
        // constructor's checks.
        if (this.transactionInformation != null) addChild(element, "talteza:TransactionInformation", this.transactionInformation);
        if (this.amount != null) addChild(element, "talteza:Amount", this.amount);
        if (this.amountDue != null) addChild(element, "talteza:AmountDue", this.amountDue);
        if (this.amountDcc != null) addChild(element, "talteza:AmountDcc", this.amountDcc);
        if (this.amountSaldo != null) addChild(element, "talteza:AmountSaldo", this.amountSaldo);
        if (this.dccDisclaimer != null) setChildText(element, "talteza:DccDisclaimer", this.dccDisclaimer);
        if (this.disclaimer != null) setChildText(element, "talteza:Disclaimer", this.disclaimer);
        if (this.cardData != null) addChild(element, "talteza:CardData", this.cardData);
        if (this.printData != null) addChild(element, "talteza:PrintData", this.printData);
        if (this.customerData != null) addChild(element, "talteza:CustomerData", this.customerData);

        return element;
    }

    @Override
    public String getFunction() {
        // Header getters override TransactionRequest2 and return null when the attribute was
        // absent.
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

    /**
     * Body getters return null for any part whose child element was not present.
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
}
