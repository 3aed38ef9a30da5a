/*
 * Turns a received Response for a purchase with cashback into fields and back. The constructor
 * reads the function pair, sequence number, result code and timestamp from attributes. It hands
 * transaction information, amount, AmountDcc, balance, print data and customer data to their own
 * types, and keeps the two disclaimers as text. toXml declares the talteza prefix on a new
 * Response root and writes the attributes before the children, in a fixed order.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.TerminalInfo;
import app.xml.XmlElement;

/**
 * Parsed from a received talteza:Response. Absent attributes and elements stay null and are skipped
 * by toXml, so an absent part stays absent after a round trip.
 */
public class PurchaseWithCashbackResponse extends TransactionRequest2
{
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long resultCode = null;
    private TerminalInfo timeStamp = null;
    private TransactionInformation transactionInformation = null;
    private Amount amount = null;
    private DccAmount amountDcc = null;
    private AmountSaldo amountSaldo = null;
    private String dccDisclaimer = null;
    private String disclaimer = null;
    private PrintData printData = null;
    private CustomerData customerData = null;

    public PurchaseWithCashbackResponse(XmlElement item) {
        if (hasAttribute(item, "FunctionGroup")) functionGroup = getAttribute(item, "FunctionGroup");
        if (hasAttribute(item, "Function")) function = getAttribute(item, "Function");
        // A present but empty SequenceNumber or ResultCode gives 0 instead of null, so a result
        // code of 0 may come from an empty attribute as well as from "0". Other text goes through
        // Long.parseLong and throws NumberFormatException if it is not a whole number.
        if (hasAttribute(item, "SequenceNumber")) sequenceNumber= !getAttribute(item, "SequenceNumber").isEmpty() ?  Long.parseLong(getAttribute(item, "SequenceNumber")) : 0;
        if (hasAttribute(item, "ResultCode")) resultCode= !getAttribute(item, "ResultCode").isEmpty() ?  Long.parseLong(getAttribute(item, "ResultCode")) : 0;
        // TimeStamp is parsed here and formatted in toXml with pattern strings that are identical,
        // so keep the two the same when changing either one.
        if (hasAttribute(item, "TimeStamp")) timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(item, "TimeStamp"));

        if (hasElement(item, "talteza:TransactionInformation")) transactionInformation = new TransactionInformation(getElement(item,"talteza:TransactionInformation"));
        if (hasElement(item, "talteza:Amount")) amount = new Amount(getElement(item, "talteza:Amount"));
        if (hasElement(item, "talteza:AmountDcc")) amountDcc = new DccAmount(getElement(item, "talteza:AmountDcc"));
        // The balance comes from talteza:AmountSaldo, where empty text or an empty Exponent
        // becomes 0 inside AmountSaldo.
        if (hasElement(item, "talteza:AmountSaldo")) amountSaldo = new AmountSaldo(getElement(item, "talteza:AmountSaldo"));
        if (hasElement(item, "talteza:DccDisclaimer")) dccDisclaimer = getElement(item, "talteza:DccDisclaimer").getText();
        if (hasElement(item, "talteza:Disclaimer")) disclaimer = getElement(item, "talteza:Disclaimer").getText();

        if (hasElement(item, "talteza:PrintData")) printData = new PrintData(getElement(item, "talteza:PrintData"));
        if (hasElement(item, "talteza:CustomerData")) customerData = new CustomerData(getElement(item, "talteza:CustomerData"));
    }

    @Override
    public XmlElement toXml() {
        XmlElement doc = new XmlElement("talteza:Response");
        setAttribute(doc, "xmlns:talteza", "http://www.six-payment-services.com/");

        if (functionGroup != null) setAttribute(doc, "FunctionGroup", functionGroup);
        if (function != null) setAttribute(doc, "Function", function);
        if (sequenceNumber != null) setAttribute(doc, "SequenceNumber", sequenceNumber.toString());
        if (resultCode != null) setAttribute(doc, "ResultCode", resultCode.toString());
        if (timeStamp != null) setAttribute(doc, "TimeStamp", timeStamp.format("yyyyMMdd'T'HHmmssZ"));

        // TransactionInformation is written before the amounts here, while TransactionResponse4
        // writes it after them. Each writer keeps its own order whatever the order of the received
        // elements.
        if (transactionInformation != null) addChildElement(doc, "talteza:TransactionInformation", transactionInformation);

        if (amount != null) addChildElement(doc, "talteza:Amount", amount);
        if (amountDcc != null) addChildElement(doc, "talteza:AmountDcc", amountDcc);
        if (amountSaldo != null) addChildElement(doc, "talteza:AmountSaldo", amountSaldo);

        if (dccDisclaimer != null) addTextElement(doc, "talteza:DccDisclaimer", dccDisclaimer);
        if (disclaimer != null) addTextElement(doc, "talteza:Disclaimer", disclaimer);

        if (printData != null) addChildElement(doc, "talteza:PrintData", printData);
        if (customerData != null) addChildElement(doc, "talteza:CustomerData", customerData);
        return doc;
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

    public Amount getAmount() {
        return amount;
    }
    public DccAmount getAmountDcc() {
        return amountDcc;
    }
    public AmountSaldo getAmountSaldo() {
        return amountSaldo;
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
