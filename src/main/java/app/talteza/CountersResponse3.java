/*
 * Reads a talteza:Response element into fields and writes the same shape back out. The constructor
 * copies each of five attributes and two child elements only when they are present, and leaves the
 * rest null. toElement then emits only the non-null fields, so a parsed response is written back
 * without gaining attributes or children it never had. The nested Counters and PrintData parts are
 * built from their own child elements and written back through addChild under the same tag names.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class CountersResponse3 extends TransactionRequest2 {
    private Counters counters;
    private String function;
    private String functionGroup;
    private PrintData printData;
    private Long resultCode;
    private Long sequenceNumber;
    private TerminalInfo timeStamp;

    public CountersResponse3(XmlElement xmlElement) {
        // Null stands for absent. toElement tests each field before writing it, so these starting
        // values keep anything missing from the input out of the output.
        this.functionGroup = null;
        this.function = null;
        this.sequenceNumber = null;
        this.resultCode = null;
        this.timeStamp = null;
        this.counters = null;
        this.printData = null;
        if (hasAttribute(xmlElement, "FunctionGroup")) {
            this.functionGroup = getAttribute(xmlElement, "FunctionGroup");
        }
        if (hasAttribute(xmlElement, "Function")) {
            this.function = getAttribute(xmlElement, "Function");
        }
        if (hasAttribute(xmlElement, "SequenceNumber")) {
            // A present but empty SequenceNumber parses as 0, so SequenceNumber="" is written back
            // as "0". Text such as "12a", or a value past Long.MAX_VALUE, makes Long.parseLong
            // throw NumberFormatException and the constructor fails.
            this.sequenceNumber = Long.valueOf(!getAttribute(xmlElement, "SequenceNumber").isEmpty() ? Long.parseLong(getAttribute(xmlElement, "SequenceNumber")) : 0);
        }
        if (hasAttribute(xmlElement, "ResultCode")) {
            this.resultCode = Long.valueOf(!getAttribute(xmlElement, "ResultCode").isEmpty() ? Long.parseLong(getAttribute(xmlElement, "ResultCode")) : 0);
        }
        if (hasAttribute(xmlElement, "TimeStamp")) {
            // The pattern string given here is the same one passed to format in toElement, so the
            // timestamp is read and written with one layout.
            this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(xmlElement, "TimeStamp"));
        }
        if (hasChild(xmlElement, "talteza:Counters")) {
            // The child element is handed whole to the Counters constructor, so any parsing rules
            // for counters are applied there.
            this.counters = new Counters(getChild(xmlElement, "talteza:Counters"));
        }
        if (hasChild(xmlElement, "talteza:PrintData")) {
            this.printData = new PrintData(getChild(xmlElement, "talteza:PrintData"));
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:Response");
        // The root declares the talteza prefix for itself and for the Counters and PrintData
        // children added below it.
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
        if (this.counters != null) {
            addChild(xmlElement, "talteza:Counters", this.counters);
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

    @Override
    public Long getSequenceNumber() {
        return this.sequenceNumber;
    }

    public Counters getCounters() {
        return this.counters;
    }

    public PrintData getPrintData() {
        return this.printData;
    }
}
