/*
 * Builds the Admin/ActivateServiceMenu request, which carries only root attributes. The
 * constructor presets the function group and function, and a sequence number can be set. toXml
 * writes each non-null field as an attribute of talteza:Request, next to the namespace
 * declaration.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class ActivateServiceMenuRequest extends TransactionRequest2 {

    private String functionGroup=null;
    private String function=null;
    private Long sequenceNumber=null;

    /**
     * These are defaults. Calling setFunction(null) or setFunctionGroup(null) afterwards drops
     * that attribute from the output.
     */
    public ActivateServiceMenuRequest() {
        setFunctionGroup("Admin");
        setFunction("ActivateServiceMenu");
    }

    @Override
    public XmlElement toXml(){

        XmlElement xml = new XmlElement("talteza:Request");
        setAttribute(xml, "xmlns:talteza", "http://www.six-payment-services.com/");
        if(functionGroup!=null){
            setAttribute(xml,"FunctionGroup",functionGroup);
        }

        if(function!=null){
            setAttribute(xml,"Function",function);
        }

        // SequenceNumber is emitted only once a caller has set it; a value of 12 is written as
        // SequenceNumber "12".
        if(sequenceNumber!=null){
            setAttribute(xml,"SequenceNumber",sequenceNumber.toString());
        }


        return xml;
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
