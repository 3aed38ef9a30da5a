/*
 * Builds the talteza:Request for the Admin group's Logout function. The constructor presets the
 * group and function, and setSequenceNumber may add a sequence number. toXml writes these three
 * values as attributes and adds no child elements.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * Represents a Request.
 */
public class LogoutRequest extends TransactionRequest2 {
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    
    /**
     * Presets group and function; the sequence number stays null and is omitted until it is set.
     */
    public LogoutRequest() {
        super();
        setFunctionGroup("Admin");
        setFunction("Logout");
    }

    /**
     * Creates a new XmlElement containing the payload.
     * @return The new XmlElement.
     */
    @Override
    public XmlElement toXml() {
        final XmlElement payload = new XmlElement("talteza:Request");
        // The namespace declaration is written on every call, regardless of which fields are set.
        setAttribute(payload, "xmlns:talteza","http://www.six-payment-services.com/");
        if (functionGroup != null)
            setAttribute(payload, "FunctionGroup", functionGroup);
        if (function != null)
            setAttribute(payload, "Function", function);
        if (sequenceNumber != null)
            setAttribute(payload, "SequenceNumber", sequenceNumber.toString());
        return payload;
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
     * Setting null removes the Function attribute from the next toXml output.
     */
    public void setFunction(String function) {
        this.function = function;
    }

    public void setFunctionGroup(String functionGroup) {
        this.functionGroup = functionGroup;
    }

    public void setSequenceNumber(Long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
