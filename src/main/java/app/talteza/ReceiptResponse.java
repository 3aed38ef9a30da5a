/*
 * Reads a talteza:Response that returns a receipt: function identification, sequence number,
 * result code, timestamp, an optional PrintData child and an optional HasMoreReceipts flag. Parsed
 * values are available through getters or can be written back with toElement. toElement emits the
 * attributes first, then PrintData, then the flag, in a fixed order regardless of their order in
 * the input. The flag's text is mapped to a Boolean on input and back to a digit on output.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * Parsed from a talteza:Response element. Absent attributes and children stay null, and toElement
 * skips null fields, so they are not added on output.
 */
public class ReceiptResponse extends TransactionRequest2 {
    private Boolean hasMoreReceipts;
    private String function;
    private String functionGroup;
    private PrintData printData;
    private Long resultCode;
    private Long sequenceNumber;
    private TerminalInfo timeStamp;

    public ReceiptResponse(XmlElement xmlElement) {
        this.functionGroup = null;
        this.function = null;
        this.sequenceNumber = null;
        this.resultCode = null;
        this.timeStamp = null;
        this.printData = null;
        this.hasMoreReceipts = null;
        if (hasAttribute(xmlElement, "FunctionGroup")) {
            this.functionGroup = getAttribute(xmlElement, "FunctionGroup");
        }
        if (hasAttribute(xmlElement, "Function")) {
            this.function = getAttribute(xmlElement, "Function");
        }
        if (hasAttribute(xmlElement, "SequenceNumber")) {
            // A present but empty value parses as 0. Text that is not an integer makes
            // Long.parseLong throw NumberFormatException out of the constructor.
            this.sequenceNumber = Long.valueOf(!getAttribute(xmlElement, "SequenceNumber").isEmpty() ? Long.parseLong(getAttribute(xmlElement, "SequenceNumber")) : 0);
        }
        if (hasAttribute(xmlElement, "ResultCode")) {
            this.resultCode = Long.valueOf(!getAttribute(xmlElement, "ResultCode").isEmpty() ? Long.parseLong(getAttribute(xmlElement, "ResultCode")) : 0);
        }
        if (hasAttribute(xmlElement, "TimeStamp")) {
            // This same pattern is handed to format in toElement, so the timestamp is written with
            // the layout it was read with.
            this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(xmlElement, "TimeStamp"));
        }
        if (hasChild(xmlElement, "talteza:PrintData")) {
            this.printData = new PrintData(getChild(xmlElement, "talteza:PrintData"));
        }
        // The flag is carried as the text "1" (true) or "0" (false)
        if (hasChild(xmlElement, "talteza:HasMoreReceipts")) {
            // Only the exact text "1" gives true; "0", "true", " 1" or empty text all give false.
            // toElement then writes false as "0", so a child that read "true" comes back out as
            // "0".
            this.hasMoreReceipts = Boolean.valueOf(getChild(xmlElement, "talteza:HasMoreReceipts").getText().equals("1"));
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:Response");
        // The prefix is declared only on this root element. Nested elements such as PrintData use
        // talteza: without declaring it.
        setAttribute(xmlElement, "xmlns:talteza", "http://www.six-payment-services.com/");
        if (this.functionGroup != null) {
            setAttribute(xmlElement, "FunctionGroup", this.functionGroup);
        }
        if (this.function != null) {
            setAttribute(xmlElement, "Function", this.function);
        }
        if (this.sequenceNumber != null) {
            setAttribute(xmlElement, "SequenceNumber", this.sequenceNumber.toString());
        }
        if (this.resultCode != null) {
            setAttribute(xmlElement, "ResultCode", this.resultCode.toString());
        }
        if (this.timeStamp != null) {
            setAttribute(xmlElement, "TimeStamp", this.timeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }
        if (this.printData != null) {
            addChild(xmlElement, "talteza:PrintData", this.printData);
        }
        if (this.hasMoreReceipts != null) {
            // Written as a text child rather than an attribute, after PrintData. When the flag is
            // null it is skipped, so an absent flag stays absent.
            addTextChild(xmlElement, "talteza:HasMoreReceipts", this.hasMoreReceipts.booleanValue() ? "1" : "0");
        }
        return xmlElement;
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

    /**
     * Returns null when the input had no HasMoreReceipts child, which a caller can tell apart from
     * an explicit false.
     */
    public Boolean getHasMoreReceipts() {
        return this.hasMoreReceipts;
    }

    public PrintData getPrintData() {
        return this.printData;
    }
}
