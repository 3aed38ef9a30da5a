package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * Outgoing keep-alive that carries only FunctionGroup and Function, with no body.
 */
public class StatusNotification extends TransactionRequest2
{
    private String functionGroup = null;
    private String function = null;

    /**
     * The preset Status/KeepAlive pair can be overwritten through the setters. A null value drops
     * that attribute from the output.
     */
    public StatusNotification() {
        setFunctionGroup("Status");
        setFunction("KeepAlive");
    }

    @Override
    public XmlElement toXml() {
        XmlElement doc = new XmlElement("talteza:Notification");
        setAttribute(doc, "xmlns:talteza", "http://www.six-payment-services.com/");

        if (functionGroup != null) setAttribute(doc, "FunctionGroup", functionGroup);
        if (function != null) setAttribute(doc, "Function", function);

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

    public void setFunction(String function) {
        this.function = function;
    }
    public void setFunctionGroup(String functionGroup) {
        this.functionGroup = functionGroup;
    }
}
