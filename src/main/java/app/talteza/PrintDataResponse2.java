/*
 * Reads a talteza:Response carrying function identification, a sequence number, a result code, a
 * timestamp and an optional PrintData child, and writes the same structure back. Each attribute is
 * parsed only when present and stays null otherwise. toElement writes only the non-null fields.
 * Reading and writing the PrintData child is handed entirely to the PrintData class.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * Parsed from a talteza:Response whose only child is an optional PrintData.
 */
public class PrintDataResponse2 extends TransactionRequest2 {
    private String function;
    private String functionGroup;
    private PrintData printData;
    private Long resultCode;
    private Long sequenceNumber;
    private TerminalInfo timeStamp;

    public PrintDataResponse2(XmlElement xmlElement) {
        this.functionGroup = null;
        this.function = null;
        this.sequenceNumber = null;
        this.resultCode = null;
        this.timeStamp = null;
        this.printData = null;
        if (hasAttribute(xmlElement, "FunctionGroup")) {
            this.functionGroup = getAttribute(xmlElement, "FunctionGroup");
        }
        if (hasAttribute(xmlElement, "Function")) {
            this.function = getAttribute(xmlElement, "Function");
        }
        if (hasAttribute(xmlElement, "SequenceNumber")) {
            // Empty text becomes 0. A non-numeric or out-of-range value makes Long.parseLong throw
            // NumberFormatException from this constructor.
            this.sequenceNumber = Long.valueOf(!getAttribute(xmlElement, "SequenceNumber").isEmpty() ? Long.parseLong(getAttribute(xmlElement, "SequenceNumber")) : 0);
        }
        if (hasAttribute(xmlElement, "ResultCode")) {
            this.resultCode = Long.valueOf(!getAttribute(xmlElement, "ResultCode").isEmpty() ? Long.parseLong(getAttribute(xmlElement, "ResultCode")) : 0);
        }
        if (hasAttribute(xmlElement, "TimeStamp")) {
            // The pattern passed here matches the one passed to format in toElement, so input and
            // output use a single layout.
            this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(xmlElement, "TimeStamp"));
        }
        if (hasChild(xmlElement, "talteza:PrintData")) {
            this.printData = new PrintData(getChild(xmlElement, "talteza:PrintData"));
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:Response");
        // Declared on the root so that the talteza:PrintData child tag added below resolves under
        // it.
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

    /**
     * Overrides the base accessor. It returns null when the input had no SequenceNumber attribute.
     */
    @Override
    public Long getSequenceNumber() {
        return this.sequenceNumber;
    }

    public PrintData getPrintData() {
        return this.printData;
    }
}
