/*
 * Parses the reply to an AuthorizeCredit request from a talteza:Response element and can serialize
 * it again. The constructor reads the header attributes, wraps the Amount, TransactionInformation
 * and PrintData children in their parsing types, and keeps the disclaimer as text. Anything absent
 * stays null. toElement writes the non-null fields back in a fixed order under the same namespace
 * declaration.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class AuthorizeCreditResponse extends TransactionRequest2 {

    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long resultCode = null;
    private TerminalInfo timeStamp = null;
    private Amount amount = null;
    private TransactionInformation transactionInformation = null;
    private String disclaimer = null;
    private PrintData printData = null;

    /**
     * No attribute or child is required, so callers of the getters must expect null for anything
     * the reply omitted.
     */
    public AuthorizeCreditResponse(XmlElement ele) {
        if (this.hasAttribute(ele, "FunctionGroup")) this.functionGroup = this.getAttribute(ele, "FunctionGroup");
        if (this.hasAttribute(ele, "Function")) this.function = this.getAttribute(ele, "Function");
        if (this.hasAttribute(ele, "SequenceNumber")) this.sequenceNumber = (!this.getAttribute(ele, "SequenceNumber").isEmpty() ? Long.parseLong(this.getAttribute(ele, "SequenceNumber")) : 0L);
        // ResultCode follows the same rule as SequenceNumber: empty text yields 0 and a missing
        // attribute leaves null. Non-numeric text makes Long.parseLong throw NumberFormatException
        // out of the constructor. For example, ResultCode="5" gives 5.
        if (this.hasAttribute(ele, "ResultCode")) this.resultCode = (!this.getAttribute(ele, "ResultCode").isEmpty() ? Long.parseLong(this.getAttribute(ele, "ResultCode")) : 0);
        // The pattern given here matches the one passed to format in toElement, keeping the
        // TimeStamp attribute in a single layout on both paths.
        if (this.hasAttribute(ele, "TimeStamp")) this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", this.getAttribute(ele, "TimeStamp"));
        if (this.hasChild(ele, "talteza:Amount")) this.amount = new Amount(this.getChild(ele, "talteza:Amount"));
        if (this.hasChild(ele, "talteza:TransactionInformation")) this.transactionInformation = new TransactionInformation(this.getChild(ele, "talteza:TransactionInformation"));
        if (this.hasChild(ele, "talteza:Disclaimer")) this.disclaimer = this.getChild(ele, "talteza:Disclaimer").getText();
        if (this.hasChild(ele, "talteza:PrintData")) this.printData = new PrintData(this.getChild(ele, "talteza:PrintData"));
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

    public PrintData getPrintData() {
        return this.printData;
    }

    public TransactionInformation getTransactionInformation() {
        return this.transactionInformation;
    }

    @Override
    public XmlElement toElement() {
        // A parsed empty SequenceNumber or ResultCode was stored as 0, so it is written back as
        // "0" rather than as an empty attribute.
        XmlElement ele = new XmlElement("talteza:Response");

        setAttribute(ele, "xmlns:talteza", "http://www.six-payment-services.com/");
        if (this.functionGroup != null) setAttribute(ele, "FunctionGroup", this.functionGroup);
        if (this.function != null) setAttribute(ele, "Function", this.function);
        if (this.sequenceNumber != null) setAttribute(ele, "SequenceNumber", this.sequenceNumber.toString());
        if (this.resultCode != null) setAttribute(ele, "ResultCode", this.resultCode.toString());
        if (this.timeStamp != null) setAttribute(ele, "TimeStamp", this.timeStamp.format("yyyyMMdd'T'HHmmssZ"));
        if (this.amount != null) addChild(ele, "talteza:Amount", this.amount);
        if (this.transactionInformation != null) addChild(ele, "talteza:TransactionInformation", this.transactionInformation);
        if (this.disclaimer != null) addTextChild(ele, "talteza:Disclaimer", this.disclaimer);
        if (this.printData != null) addChild(ele, "talteza:PrintData", this.printData);

        return ele;
    }

}
