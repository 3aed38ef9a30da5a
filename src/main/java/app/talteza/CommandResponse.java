/*
 * Parses a received talteza:Response into its function pair, sequence number, result code,
 * timestamp and command response list, and can write them back out. The constructor reads each
 * attribute only when it is present, so a numeric attribute is null when missing, 0 when empty and
 * parsed with Long.parseLong otherwise. toXml writes the attributes first and then the list child,
 * each only when non-null.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.TerminalInfo;
import app.xml.XmlElement;

/**
 * Parsed from a received talteza:Response whose only child read is CommandResponseList. Absent parts
 * stay null and are skipped by toXml.
 */
public class CommandResponse extends TransactionRequest2
{
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long resultCode = null;
    private TerminalInfo timeStamp = null;
    private CommandResponseList commandResponseList = null;

    public CommandResponse(XmlElement item) {
        if (hasAttribute(item, "FunctionGroup")) functionGroup = getAttribute(item, "FunctionGroup");
        if (hasAttribute(item, "Function")) function = getAttribute(item, "Function");
        // For example SequenceNumber="17" becomes 17 and SequenceNumber="" becomes 0.
        // SequenceNumber="x" makes Long.parseLong throw NumberFormatException, which aborts the
        // whole constructor.
        if (hasAttribute(item, "SequenceNumber")) sequenceNumber= !getAttribute(item, "SequenceNumber").isEmpty() ?  Long.parseLong(getAttribute(item, "SequenceNumber")) : 0;
        if (hasAttribute(item, "ResultCode")) resultCode= !getAttribute(item, "ResultCode").isEmpty() ?  Long.parseLong(getAttribute(item, "ResultCode")) : 0;
        // The same date pattern string goes to TerminalInfo here and to its format call in toXml,
        // so a change must be made in both places.
        if (hasAttribute(item, "TimeStamp")) timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(item, "TimeStamp"));

        if (hasElement(item, "talteza:CommandResponseList")) commandResponseList = new CommandResponseList(getElement(item,"talteza:CommandResponseList"));
    }

    @Override
    public XmlElement toXml() {
        // The root is written as Response with the talteza prefix declared, so that child names
        // resolve.
        XmlElement doc = new XmlElement("talteza:Response");
        setAttribute(doc, "xmlns:talteza", "http://www.six-payment-services.com/");

        if (functionGroup != null) setAttribute(doc, "FunctionGroup", functionGroup);
        if (function != null) setAttribute(doc, "Function", function);
        if (sequenceNumber != null) setAttribute(doc, "SequenceNumber", sequenceNumber.toString());
        if (resultCode != null) setAttribute(doc, "ResultCode", resultCode.toString());
        if (timeStamp != null) setAttribute(doc, "TimeStamp", timeStamp.format("yyyyMMdd'T'HHmmssZ"));

        if (commandResponseList != null) addChildElement(doc, "talteza:CommandResponseList", commandResponseList);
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

    /**
     * Null when the response had no talteza:CommandResponseList child.
     */
    public CommandResponseList getCommandResponseList() {
        return commandResponseList;
    }
}
