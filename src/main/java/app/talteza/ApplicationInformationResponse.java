/*
 * Reads the reply to an application information request from a talteza:Response element and can
 * write it back out. The constructor copies each attribute and known child that is present into a
 * field, wrapping child elements in their own parsing types, and leaves absent ones null.
 * toElement reverses this and emits only the non-null fields. Present fields therefore round-trip,
 * except that an empty numeric attribute comes back as 0.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class ApplicationInformationResponse extends TransactionRequest2 {

    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long resultCode = null;
    private TerminalInfo timeStamp = null;
    private AmountSaldo amountSaldo = null;
    private TransactionInformation transactionInformation = null;
    private String disclaimer = null;
    private PrintData printData = null;
    private CardData cardData = null;
    private CustomerData customerData = null;

    /**
     * Every attribute and child is optional. A missing one leaves its field null rather than
     * failing, and the getters then return null.
     */
    public ApplicationInformationResponse(XmlElement ele) {

        if (this.hasAttribute(ele, "FunctionGroup")) this.functionGroup = this.getAttribute(ele, "FunctionGroup");
        if (this.hasAttribute(ele, "Function")) this.function = this.getAttribute(ele, "Function");
        // A present but empty attribute becomes 0 and a missing one stays null. Any other text
        // goes through Long.parseLong, which throws NumberFormatException for non-digits. For
        // example, SequenceNumber="17" gives 17 and SequenceNumber="" gives 0.
        if (this.hasAttribute(ele, "SequenceNumber")) this.sequenceNumber = (!this.getAttribute(ele, "SequenceNumber").isEmpty() ? Long.parseLong(this.getAttribute(ele, "SequenceNumber")) : 0L);
        if (this.hasAttribute(ele, "ResultCode")) this.resultCode = (!this.getAttribute(ele, "ResultCode").isEmpty() ? Long.parseLong(this.getAttribute(ele, "ResultCode")) : 0L);
        // The same date pattern is passed here and to format in toElement, so the timestamp is
        // read and written in one layout.
        if (this.hasAttribute(ele, "TimeStamp")) this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", this.getAttribute(ele, "TimeStamp"));
        if (this.hasChild(ele, "talteza:AmountSaldo")) this.amountSaldo = new AmountSaldo(this.getChild(ele, "talteza:AmountSaldo"));
        if (this.hasChild(ele, "talteza:TransactionInformation")) this.transactionInformation = new TransactionInformation(this.getChild(ele, "talteza:TransactionInformation"));
        // Disclaimer is kept as the child's raw text rather than wrapped in a type, and toElement
        // writes it back with addTextChild.
        if (this.hasChild(ele, "talteza:Disclaimer")) this.disclaimer = this.getChild(ele, "talteza:Disclaimer").getText();
        if (this.hasChild(ele, "talteza:PrintData")) this.printData = new PrintData(this.getChild(ele, "talteza:PrintData"));
        if (this.hasChild(ele, "talteza:CardData")) this.cardData = new CardData(this.getChild(ele, "talteza:CardData"));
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

    public AmountSaldo getAmountSaldo() {
        return this.amountSaldo;
    }

    public CardData getCardData() {
        return this.cardData;
    }

    public String getDisclaimer() {
        return this.disclaimer;
    }

    public PrintData getPrintData() {
        return this.printData;
    }

    public TransactionInformation getTransactionInformation() {
        return this.transactionInformation;
    }

    @Override
    public XmlElement toElement() {
        // Attributes and children are added in the fixed sequence these statements set, whatever
        // their order in the parsed input. The namespace declaration is always written, even when
        // every field is null.
        XmlElement ele = new XmlElement("talteza:Response");

        setAttribute(ele, "xmlns:talteza", "http://www.six-payment-services.com/");
        if (this.functionGroup != null) setAttribute(ele, "FunctionGroup", this.functionGroup);
        if (this.function != null) setAttribute(ele, "Function", this.function);
        if (this.sequenceNumber != null) setAttribute(ele, "SequenceNumber", this.sequenceNumber.toString());
        if (this.resultCode != null) setAttribute(ele, "ResultCode", this.resultCode.toString());
        if (this.timeStamp != null) setAttribute(ele, "TimeStamp", this.timeStamp.format("yyyyMMdd'T'HHmmssZ"));
        if (this.amountSaldo != null) addChild(ele, "talteza:AmountSaldo", this.amountSaldo);
        if (this.transactionInformation != null) addChild(ele, "talteza:TransactionInformation", this.transactionInformation);
        if (this.disclaimer != null) addTextChild(ele, "talteza:Disclaimer", this.disclaimer);
        if (this.printData != null) addChild(ele, "talteza:PrintData", this.printData);
        if (this.cardData != null) addChild(ele, "talteza:CardData", this.cardData);
        if (this.customerData != null) addChild(ele, "talteza:CustomerData", this.customerData);

        return ele;
    }

}
