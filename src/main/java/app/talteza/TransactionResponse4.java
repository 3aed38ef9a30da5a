/*
 * Turns a received talteza:Response carrying a transaction result into typed fields and back. The
 * constructor reads the function pair, sequence number, result code and timestamp from the root
 * attributes. It builds the amount, AmountDcc, due amount, transaction information, card data,
 * print data and customer data through their own types from the matching children, and keeps both
 * disclaimers as text. toXml writes the same values in a fixed order, and getters expose most
 * fields, with no setters.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * Parsed from a received talteza:Response. Each field stays null when its attribute or element is
 * absent, and toXml skips nulls, so an absent part stays absent after a round trip.
 */
public class TransactionResponse4 extends TransactionRequest2
{
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long resultCode = null;
    private TerminalInfo timeStamp = null;
    private Amount amount = null;
    private DccAmount amountDcc = null;
    private DueAmount amountDue = null;
    private TransactionInformation transactionInformation = null;
    private String dccDisclaimer = null;
    private String disclaimer = null;
    private CardData cardData = null;
    private PrintData printData = null;
    private CustomerData customerData = null;

    public TransactionResponse4(XmlElement item) {
        if (hasAttribute(item, "FunctionGroup")) functionGroup = getAttribute(item, "FunctionGroup");
        if (hasAttribute(item, "Function")) function = getAttribute(item, "Function");
        // SequenceNumber="5" gives 5, an empty attribute gives 0 and a missing one leaves null, so
        // only null proves the attribute was absent. Non-numeric text makes Long.parseLong throw
        // NumberFormatException out of the constructor.
        if (hasAttribute(item, "SequenceNumber")) sequenceNumber= !getAttribute(item, "SequenceNumber").isEmpty() ?  Long.parseLong(getAttribute(item, "SequenceNumber")) : 0;
        if (hasAttribute(item, "ResultCode")) resultCode= !getAttribute(item, "ResultCode").isEmpty() ?  Long.parseLong(getAttribute(item, "ResultCode")) : 0;
        // This pattern string must stay the same as the one in toXml so that a timestamp is
        // written in the layout it was read with.
        if (hasAttribute(item, "TimeStamp")) timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(item, "TimeStamp"));

        if (hasElement(item, "talteza:Amount")) amount = new Amount(getElement(item, "talteza:Amount"));
        if (hasElement(item, "talteza:AmountDcc")) amountDcc = new DccAmount(getElement(item, "talteza:AmountDcc"));
        // AmountDue is read only by this response type; the purchase-with-cashback response reads
        // AmountSaldo in its place.
        if (hasElement(item, "talteza:AmountDue")) amountDue = new DueAmount(getElement(item, "talteza:AmountDue"));
        if (hasElement(item, "talteza:TransactionInformation")) transactionInformation = new TransactionInformation(getElement(item,"talteza:TransactionInformation"));
        if (hasElement(item, "talteza:DccDisclaimer")) dccDisclaimer = getElement(item, "talteza:DccDisclaimer").getText();
        if (hasElement(item, "talteza:Disclaimer")) disclaimer = getElement(item, "talteza:Disclaimer").getText();

        if (hasElement(item, "talteza:CardData")) cardData = new CardData(getElement(item, "talteza:CardData"));
        if (hasElement(item, "talteza:PrintData")) printData = new PrintData(getElement(item, "talteza:PrintData"));
        // Each nested type parses its own element, and if one of them throws on bad content, no
        // TransactionResponse4 is produced.
        if (hasElement(item, "talteza:CustomerData")) customerData = new CustomerData(getElement(item, "talteza:CustomerData"));
    }

    @Override
    public XmlElement toXml() {
        XmlElement doc = new XmlElement("talteza:Response");
        // The prefix is declared on the root so that every talteza: name below it resolves.
        setAttribute(doc, "xmlns:talteza", "http://www.six-payment-services.com/");

        if (functionGroup != null) setAttribute(doc, "FunctionGroup", functionGroup);
        if (function != null) setAttribute(doc, "Function", function);
        if (sequenceNumber != null) setAttribute(doc, "SequenceNumber", sequenceNumber.toString());
        if (resultCode != null) setAttribute(doc, "ResultCode", resultCode.toString());
        if (timeStamp != null) setAttribute(doc, "TimeStamp", timeStamp.format("yyyyMMdd'T'HHmmssZ"));

        // Children are written with the amounts first, then TransactionInformation, the
        // disclaimers and the nested card, print and customer parts, whatever their order in the
        // received element.
        if (amount != null) addChildElement(doc, "talteza:Amount", amount);
        if (amountDcc != null) addChildElement(doc, "talteza:AmountDcc", amountDcc);
        if (amountDue != null) addChildElement(doc, "talteza:AmountDue", amountDue);
        if (transactionInformation != null) addChildElement(doc, "talteza:TransactionInformation", transactionInformation);
        if (dccDisclaimer != null) addTextElement(doc, "talteza:DccDisclaimer", dccDisclaimer);
        if (disclaimer != null) addTextElement(doc, "talteza:Disclaimer", disclaimer);

        if (cardData != null) addChildElement(doc, "talteza:CardData", cardData);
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
    public DueAmount getAmountDue() {
        return amountDue;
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
