/*
 * Builds an outgoing request whose FunctionGroup and Function are preset to Admin and
 * SoftwareUpdate. toElement serializes these, plus a SequenceNumber once it is set, as attributes
 * of a talteza:Request root that declares the talteza namespace.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class SoftwareUpdateRequest extends TransactionRequest2 {
    private String functionGroup;
    private String function;
    private Long sequenceNumber;

    public SoftwareUpdateRequest() {
        super();
        this.functionGroup = null;
        this.function = null;
        this.sequenceNumber = null;
        // The presets go through the setters after the nulls, so a caller can still replace them.
        // Setting null later drops that attribute from the output.
        this.setFunctionGroup("Admin");
        this.setFunction("SoftwareUpdate");
    }

    @Override
    public XmlElement toElement() {
        XmlElement parent = new XmlElement("talteza:Request");
        setAttribute(parent, "xmlns:talteza", "http://www.six-payment-services.com/");
        if (this.functionGroup != null) {
            setAttribute(parent, "FunctionGroup", this.functionGroup);
        }
        if (this.function != null) {
            setAttribute(parent, "Function", this.function);
        }
        // SequenceNumber starts null and is omitted until setSequenceNumber is called. For
        // example, after setSequenceNumber(5L) the root carries SequenceNumber="5".
        if (this.sequenceNumber != null) {
            setAttribute(parent, "SequenceNumber", this.sequenceNumber.toString());
        }
        return parent;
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

    public void setFunction(String str) {
        this.function = str;
    }

    public void setFunctionGroup(String str) {
        this.functionGroup = str;
    }

    public void setSequenceNumber(Long l) {
        this.sequenceNumber = l;
    }
}
