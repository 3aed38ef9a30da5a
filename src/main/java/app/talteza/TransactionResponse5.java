/*
 * Reads a response element's attributes and its optional PrintData and Counters children into
 * fields, and rebuilds an equivalent element from them. Each value is parsed only when its
 * attribute or child exists. Absent ones stay null, are returned as null by the getters, and are
 * left out by toElement.
 */
package app.talteza;

import app.xml.Message;
import app.xml.TerminalInfo;
import app.xml.XmlElement;

/**
 * TalteZa Response
 */
public class TransactionResponse5 extends Message {

    // Attributes
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long resultCode = null;
    private TerminalInfo timeStamp = null;
    private PrintData printData = null;
    private Counters counters = null;


    /**
     * Instantiates a new transaction response.
     *
     * @param element the element
     */
    public TransactionResponse5(final XmlElement element) {

        if (!hasAttribute(element, "FunctionGroup")) {
            ;
        } else {
            functionGroup = getAttribute(element, "FunctionGroup");
        }

        if (!hasAttribute(element, "Function")) {
            ;
        } else {
            function = getAttribute(element, "Function");
        }

        if (!hasAttribute(element, "SequenceNumber")) {
            ;
        } else {
            // Empty text becomes 0 instead of an error: SequenceNumber="" gives 0 and "42" gives
            // 42. Text that is not a number makes Long.parseLong throw NumberFormatException.
            sequenceNumber = !(getAttribute(element, "SequenceNumber").isEmpty()) ? Long.parseLong(getAttribute(element, "SequenceNumber")) : 0;
        }

        if (!hasAttribute(element, "ResultCode")) {
            ;
        } else {
            // Same rule as SequenceNumber: empty text gives 0, and non-numeric text throws.
            resultCode = !(getAttribute(element, "ResultCode").isEmpty()) ? Long.parseLong(getAttribute(element, "ResultCode")) : 0;
        }

        if (!hasAttribute(element, "TimeStamp")) {
            ;
        } else {
            // Parsed with the same pattern that toElement formats with: a four-digit year, month,
            // day, a literal T, hours, minutes, seconds and a zone offset.
            timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(element, "TimeStamp"));
        }

        if (!hasElement(element, "talteza:PrintData")) {
            ;
        } else {
            printData = new PrintData(getElement(element, "talteza:PrintData"));
        }

        if (!hasElement(element, "talteza:Counters")) {
            ;
        } else {
            counters = new Counters(getElement(element, "talteza:Counters"));
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement response = new XmlElement("talteza:Response");

        // Written unconditionally, unlike the fields below, so even a response with every field
        // null carries it.
        setAttribute(response, "xmlns:talteza", "http://www.six-payment-services.com/");

        if (!(functionGroup != null)) {
            ;
        } else {
            setAttribute(response, "FunctionGroup", functionGroup);
        }
        if (!(function != null)) {
            ;
        } else {
            setAttribute(response, "Function", function);
        }

        // An attribute that arrived empty was stored as 0, so it is written back as "0" rather
        // than as an empty string.
        if (!(sequenceNumber != null)) {
            ;
        } else {
            setAttribute(response, "SequenceNumber", sequenceNumber.toString());
        }

        if (!(resultCode != null)) {
            ;
        } else {
            setAttribute(response, "ResultCode", resultCode.toString());
        }

        if (!(timeStamp != null)) {
            ;
        } else {
            // Formatted with the parsing pattern, so a value that was read in is written back in
            // the same layout.
            setAttribute(response, "TimeStamp", timeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }

        if (!(printData != null)) {
            ;
        } else {
            // Children follow the attributes, with PrintData before Counters.
            addElement(response, "talteza:PrintData", printData);
        }

        if (!(counters != null)) {
            ;
        } else {
            addElement(response, "talteza:Counters", counters);
        }

        return response;
    }

    /**
     * Gets the counters.
     *
     * @return the counters
     */
    // Properties
    public Counters getCounters() {

        return counters;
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

    /**
     * Gets the print data.
     *
     * @return the print data
     */
    public PrintData getPrintData() {

        return printData;
    }
}
