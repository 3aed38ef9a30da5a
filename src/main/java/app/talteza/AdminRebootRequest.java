/*
 * Builds an outgoing talteza:Request element that asks for the Admin/Reboot function. The
 * constructor presets the function group and the function, and the caller may set a sequence
 * number. toXml declares the talteza prefix on the root and writes each non-null value as a root
 * attribute.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class AdminRebootRequest extends TransactionRequest2
{
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;

    /**
     * Presets the pair that names the reboot. The setters below can replace either value or set it
     * to null, and toXml leaves a null value out of the XML.
     */
    public AdminRebootRequest() {
        setFunctionGroup("Admin");
        setFunction("Reboot");
    }

    @Override
    public XmlElement toXml() {
        XmlElement doc = new XmlElement("talteza:Request");
        setAttribute(doc, "xmlns:talteza", "http://www.six-payment-services.com/");

        if (functionGroup != null) setAttribute(doc, "FunctionGroup", functionGroup);
        if (function != null) setAttribute(doc, "Function", function);
        if (sequenceNumber != null) setAttribute(doc, "SequenceNumber", sequenceNumber.toString());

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
