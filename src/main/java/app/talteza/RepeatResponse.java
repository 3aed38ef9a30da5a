/*
 * Reads the FunctionGroup, Function, SequenceNumber, ResultCode, TimeStamp and Repeat attributes
 * of a response element into fields that can be null. It writes them back as attributes of a
 * talteza:Response root that declares the talteza namespace. Each attribute is read only when
 * present, so an absent one stays null and is omitted from toElement's output. Nothing travels as
 * a child element. The getters expose the function values and sequence number through
 * TransactionRequest2, along with ResultCode and Repeat.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class RepeatResponse extends TransactionRequest2 {
    private String functionGroup;
    private String function;
    private Long sequenceNumber;
    private Long resultCode;
    private TerminalInfo timeStamp;
    private Long repeat;

    public RepeatResponse(XmlElement xmlElement) {
        super();
        this.functionGroup = null;
        this.function = null;
        this.sequenceNumber = null;
        this.resultCode = null;
        this.timeStamp = null;
        this.repeat = null;
        if (hasAttribute(xmlElement, "FunctionGroup")) {
            this.functionGroup = getAttribute(xmlElement, "FunctionGroup");
        }
        if (hasAttribute(xmlElement, "Function")) {
            this.function = getAttribute(xmlElement, "Function");
        }
        if (hasAttribute(xmlElement, "SequenceNumber")) {
            this.sequenceNumber = getAttribute(xmlElement, "SequenceNumber").isEmpty() ? 0L : Long.parseLong(getAttribute(xmlElement, "SequenceNumber"));
        }
        if (hasAttribute(xmlElement, "ResultCode")) {
            // An empty ResultCode becomes 0, so a caller of getResultCode cannot tell an empty
            // attribute from "0". Non-numeric text throws NumberFormatException.
            this.resultCode = getAttribute(xmlElement, "ResultCode").isEmpty() ? 0L : Long.parseLong(getAttribute(xmlElement, "ResultCode"));
        }
        if (hasAttribute(xmlElement, "TimeStamp")) {
            // Parsed with the same pattern that toElement formats with.
            this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(xmlElement, "TimeStamp"));
        }
        if (hasAttribute(xmlElement, "Repeat")) {
            // Repeat follows the same rule: "" reads as 0 and "3" as 3. A missing attribute leaves
            // null, which getRepeat returns unchanged.
            this.repeat = getAttribute(xmlElement, "Repeat").isEmpty() ? 0L : Long.parseLong(getAttribute(xmlElement, "Repeat"));
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:Response");
        // Binds the talteza prefix that the root element name uses.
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
        if (this.repeat != null) {
            setAttribute(xmlElement, "Repeat", this.repeat.toString());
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

    public Long getRepeat() {
        return this.repeat;
    }

    public Long getResultCode() {
        return this.resultCode;
    }
}
