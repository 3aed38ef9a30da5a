/*
 * Parses the reply to an AuthorizeDeposit request from a talteza:Response element and can write it
 * back out. The constructor fills header fields from attributes and wraps each known child in its
 * own parsing type: transaction information, the four amount variants, and card, print and
 * customer data. Both disclaimers are kept as plain text. Fields for absent attributes or children
 * stay null, and toElement emits the non-null fields in a fixed order.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class AuthorizeDepositResponse extends TransactionRequest2 {

    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long resultCode = null;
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

    /**
     * Each field is set independently, so a reply with any subset of these parts still parses. The
     * getters return null for the missing ones.
     */
    public AuthorizeDepositResponse(XmlElement ele) {
        if (this.hasAttribute(ele, "FunctionGroup")) this.functionGroup = this.getAttribute(ele, "FunctionGroup");
        if (this.hasAttribute(ele, "Function")) this.function = this.getAttribute(ele, "Function");
        if (this.hasAttribute(ele, "SequenceNumber")) this.sequenceNumber = (!this.getAttribute(ele, "SequenceNumber").isEmpty() ? Long.parseLong(this.getAttribute(ele, "SequenceNumber")) : 0L);
        // For numeric attributes, text "3" yields 3, empty text yields 0 and a missing attribute
        // leaves null. Non-digit text makes Long.parseLong throw NumberFormatException, which
        // aborts construction.
        if (this.hasAttribute(ele, "ResultCode")) this.resultCode = (!this.getAttribute(ele, "ResultCode").isEmpty() ? Long.parseLong(this.getAttribute(ele, "ResultCode")) : 0L);
        // The timestamp is parsed here and later formatted with the same pattern, so the TimeStamp
        // layout stays consistent between reading and writing.
        if (this.hasAttribute(ele, "TimeStamp")) this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", this.getAttribute(ele, "TimeStamp"));
        if (this.hasChild(ele, "talteza:TransactionInformation")) this.transactionInformation = new TransactionInformation(this.getChild(ele, "talteza:TransactionInformation"));
        if (this.hasChild(ele, "talteza:Amount")) this.amount = new Amount(this.getChild(ele, "talteza:Amount"));
        // AmountDue and AmountDcc are separate child tags handled by their own types, DueAmount
        // and DccAmount, alongside the plain Amount and AmountSaldo.
        if (this.hasChild(ele, "talteza:AmountDue")) this.amountDue = new DueAmount(this.getChild(ele, "talteza:AmountDue"));
        if (this.hasChild(ele, "talteza:AmountDcc")) this.amountDcc = new DccAmount(this.getChild(ele, "talteza:AmountDcc"));
        if (this.hasChild(ele, "talteza:AmountSaldo")) this.amountSaldo = new AmountSaldo(this.getChild(ele, "talteza:AmountSaldo"));
        // Both disclaimers are stored as the raw text of their child element and written back with
        // addTextChild.
        if (this.hasChild(ele, "talteza:DccDisclaimer")) this.dccDisclaimer = this.getChild(ele, "talteza:DccDisclaimer").getText();
        if (this.hasChild(ele, "talteza:Disclaimer")) this.disclaimer = this.getChild(ele, "talteza:Disclaimer").getText();
        if (this.hasChild(ele, "talteza:CardData")) this.cardData = new CardData(this.getChild(ele, "talteza:CardData"));
        if (this.hasChild(ele, "talteza:PrintData")) this.printData = new PrintData(this.getChild(ele, "talteza:PrintData"));
        if (this.hasChild(ele, "talteza:CustomerData")) this.customerData = new CustomerData(this.getChild(ele, "talteza:CustomerData"));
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

    public Amount getAmount() {
        return this.amount;
    }

    public DueAmount getAmountDue() {
        return this.amountDue;
    }

    public DccAmount getAmountDcc() {
        return this.amountDcc;
    }

    public AmountSaldo getAmountSaldo() {
        return this.amountSaldo;
    }

    public CardData getCardData() {
        return this.cardData;
    }

    public String getDccDisclaimer() {
        return this.dccDisclaimer;
    }

    public PrintData getPrintData() {
        return this.printData;
    }

    public TransactionInformation getTransactionInformation() {
        return this.transactionInformation;
    }

    @Override
    public XmlElement toElement() {
        // These statements fix the output sequence, with TransactionInformation ahead of Amount
        // here. Empty numeric attributes parsed as 0 come back as "0". The namespace declaration
        // is written even when all fields are null.
        XmlElement ele = new XmlElement("talteza:Response");

        setAttribute(ele, "xmlns:talteza", "http://www.six-payment-services.com/");
        if (this.functionGroup != null) setAttribute(ele, "FunctionGroup", this.functionGroup);
        if (this.function != null) setAttribute(ele, "Function", this.function);
        if (this.sequenceNumber != null) setAttribute(ele, "SequenceNumber", this.sequenceNumber.toString());
        if (this.resultCode != null) setAttribute(ele, "ResultCode", this.resultCode.toString());
        if (this.timeStamp != null) setAttribute(ele, "TimeStamp", this.timeStamp.format("yyyyMMdd'T'HHmmssZ"));
        if (this.transactionInformation != null) addChild(ele, "talteza:TransactionInformation", this.transactionInformation);
        if (this.amount != null) addChild(ele, "talteza:Amount", this.amount);
        if (this.amountDue != null) addChild(ele, "talteza:AmountDue", this.amountDue);
        if (this.amountDcc != null) addChild(ele, "talteza:AmountDcc", this.amountDcc);
        if (this.amountSaldo != null) addChild(ele, "talteza:AmountSaldo", this.amountSaldo);
        if (this.dccDisclaimer != null) addTextChild(ele, "talteza:DccDisclaimer", this.dccDisclaimer);
        if (this.disclaimer != null) addTextChild(ele, "talteza:Disclaimer", this.disclaimer);
        if (this.cardData != null) addChild(ele, "talteza:CardData", this.cardData);
        if (this.printData != null) addChild(ele, "talteza:PrintData", this.printData);
        if (this.customerData != null) addChild(ele, "talteza:CustomerData", this.customerData);

        return ele;
    }

}
