/*
 * Builds an outgoing request preset to FunctionGroup Status and Function SystemInformation.
 * toElement writes those and an optional SequenceNumber as attributes of a talteza:Request root
 * that declares the talteza namespace, then appends a talteza:EcrData child when one was set.
 * Callers supply the sequence number and EcrData through setters before serializing, in any order.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class SystemInformationRequest extends TransactionRequest2 {
    private String functionGroup;
    private String function;
    private Long sequenceNumber;
    private EcrData ecrData;

    public SystemInformationRequest() {
        super();
        this.functionGroup = null;
        this.function = null;
        this.sequenceNumber = null;
        this.ecrData = null;
        // The presets replace the nulls above and remain changeable through setFunctionGroup and
        // setFunction.
        this.setFunctionGroup("Status");
        this.setFunction("SystemInformation");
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
        if (this.sequenceNumber != null) {
            setAttribute(parent, "SequenceNumber", this.sequenceNumber.toString());
        }
        // EcrData is the only child element. Without a setEcrData call, the request carries
        // attributes only.
        if (this.ecrData != null) {
            addElement(parent, "talteza:EcrData", this.ecrData);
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

    /**
     * Passing null removes the EcrData child from later toElement output.
     */
    public void setEcrData(EcrData ecrData) {
        this.ecrData = ecrData;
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
