/*
 * Builds the outgoing Admin/Activate request. The constructor presets the function group and
 * function, and callers add a sequence number and user id through setters. toXml turns whatever is
 * set into a talteza:Request element. Fields left null are skipped, so setting one to null removes
 * it from the output.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class ActivateRequest extends TransactionRequest2 {

    private String functionGroup=null;
    private String function=null;
    private Long sequenceNumber=null;

    private Long usrId=null;

    /**
     * These defaults are written by toXml as FunctionGroup "Admin" and Function "Activate" unless
     * a setter later replaces them.
     */
    public ActivateRequest() {
        setFunctionGroup("Admin");
        setFunction("Activate");
    }

    @Override
    public XmlElement toXml(){

        XmlElement xml = new XmlElement("talteza:Request");

        // Declared on the root so that the talteza: prefixes on this element and its children
        // resolve.
        setAttribute(xml, "xmlns:talteza", "http://www.six-payment-services.com/");
        if(functionGroup!=null){
            setAttribute(xml,"FunctionGroup",functionGroup);
        }

        if(function!=null){
            setAttribute(xml,"Function",function);
        }

        if(sequenceNumber!=null){
            setAttribute(xml,"SequenceNumber",sequenceNumber.toString());
        }

        // The user id is written as a child text element, not as an attribute: with usrId 7 the
        // root gets a talteza:UsrId child whose text is 7.
        if(usrId!=null){
            addTextElement(xml,"talteza:UsrId",usrId.toString());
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

    public void setUsrId(Long usrId) {
        this.usrId = usrId;
    }
}
