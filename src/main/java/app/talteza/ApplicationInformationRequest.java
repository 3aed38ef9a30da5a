/*
 * Builds the Status/ApplicationInformation request element. The constructor presets the group and
 * function names, callers may add a sequence number, and toElement turns whichever of these fields
 * are non-null into attributes of a talteza:Request element.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class ApplicationInformationRequest extends TransactionRequest2 {

    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;

    /**
     * The sequence number is left null, so toElement writes no SequenceNumber attribute until
     * setSequenceNumber is called. Either preset name can be overwritten, and setting one to null
     * drops that attribute from the output.
     */
    public ApplicationInformationRequest() {
        this.setFunctionGroup("Status");
        this.setFunction("ApplicationInformation");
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

    public void setFunction(String value) {
        this.function = value;
    }

    public void setFunctionGroup(String value) {
        this.functionGroup = value;
    }

    public void setSequenceNumber(Long value) {
        this.sequenceNumber = value;
    }

    @Override
    public XmlElement toElement() {
        XmlElement ele = new XmlElement("talteza:Request");

        setAttribute(ele, "xmlns:talteza", "http://www.six-payment-services.com/");
        if (this.functionGroup != null) setAttribute(ele, "FunctionGroup", this.functionGroup);
        if (this.function != null) setAttribute(ele, "Function", this.function);
        if (this.sequenceNumber != null) setAttribute(ele, "SequenceNumber", this.sequenceNumber.toString());

        return ele;
    }

}
