/*
 * Parses a talteza:Notification into a function group, a function and an optional result code, and
 * writes them back as attributes on the same root element. Unlike the Response classes, it has no
 * sequence number, timestamp or children.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class Notification2 extends TransactionRequest2 {
    private String function;
    private String functionGroup;
    private Long resultCode;

    public Notification2(XmlElement xmlElement) {
        this.functionGroup = null;
        this.function = null;
        this.resultCode = null;
        if (hasAttribute(xmlElement, "FunctionGroup")) {
            this.functionGroup = getAttribute(xmlElement, "FunctionGroup");
        }
        if (hasAttribute(xmlElement, "Function")) {
            this.function = getAttribute(xmlElement, "Function");
        }
        if (hasAttribute(xmlElement, "ResultCode")) {
            // ResultCode="" parses as 0, and non-numeric text makes Long.parseLong throw
            // NumberFormatException. A missing ResultCode leaves the field null, and the attribute
            // is omitted on output.
            this.resultCode = Long.valueOf(!getAttribute(xmlElement, "ResultCode").isEmpty() ? Long.parseLong(getAttribute(xmlElement, "ResultCode")) : 0);
        }
    }

    @Override
    public XmlElement toElement() {
        // This root element declares the talteza namespace itself. Absent attributes are skipped.
        XmlElement xmlElement = new XmlElement("talteza:Notification");
        setAttribute(xmlElement, "xmlns:talteza", "http://www.six-payment-services.com/");
        if (this.functionGroup != null) {
            setAttribute(xmlElement, "FunctionGroup", this.functionGroup);
        }
        if (this.function != null) {
            setAttribute(xmlElement, "Function", this.function);
        }
        if (this.resultCode != null) {
            setAttribute(xmlElement, "ResultCode", this.resultCode.toString());
        }
        return xmlElement;
    }

    /**
     * Overrides the base class accessor with the parsed Function attribute, which is null when the
     * input lacked it.
     */
    @Override
    public String getFunction() {
        return this.function;
    }

    @Override
    public String getFunctionGroup() {
        return this.functionGroup;
    }
}
