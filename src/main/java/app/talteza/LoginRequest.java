/*
 * Builds the talteza:Request for the Admin group's Login function. The constructor presets the
 * group and function. Setters supply the sequence number, the PosId and IntegratorId strings, two
 * option lists and a numeric flags value. toXml writes group, function and sequence number as
 * attributes, then appends each non-null part as a child element in a fixed order. PosId,
 * IntegratorId and ManufacturerFlags become plain text elements, while the two option lists are
 * serialized as nested elements through addElement.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * Represents a Request.
 */
public class LoginRequest extends TransactionRequest2 {
    /**
     * Every field except the two preset ones starts null, and toXml writes only the fields that
     * are not null.
     */
    private String functionGroup            = null;
    private String function                 = null;
    private Long sequenceNumber             = null;
    private String posId                    = null;
    private String integratorId             = null;
    private ProtocolOptionList protocolOptionList = null;
    private PrintOptionList printOptionList = null;
    private Long manufacturerFlags          = null;
    
    public LoginRequest() {
        super();
        setFunctionGroup("Admin");
        setFunction("Login");
    }

    /**
     * Creates a new XmlElement containing the payload.
     * @return The new XmlElement.
     */
    @Override
    public XmlElement toXml() {
        final XmlElement payload = new XmlElement("talteza:Request");
        setAttribute(payload, "xmlns:talteza","http://www.six-payment-services.com/");
        if (functionGroup != null)
            setAttribute(payload, "FunctionGroup", functionGroup);
        if (function != null)
            setAttribute(payload, "Function", function);
        if (sequenceNumber != null)
            setAttribute(payload, "SequenceNumber", sequenceNumber.toString());
        // Written as a text child rather than an attribute. An empty string is not null, so it
        // still produces an empty talteza:PosId element.
        if (posId != null)
            addTextElement(payload, "talteza:PosId", posId);
        if (integratorId != null)
            addTextElement(payload, "talteza:IntegratorId", integratorId);
        // The option lists follow the identifiers and come before ManufacturerFlags in the output,
        // in this order.
        if (protocolOptionList != null)
            addElement(payload, "talteza:ProtocolOptionList", protocolOptionList);
        if (printOptionList != null)
            addElement(payload, "talteza:PrintOptionList", printOptionList);
        // The Long is written in decimal via toString; for example, 5 becomes the text "5".
        if (manufacturerFlags != null)
            addTextElement(payload, "talteza:ManufacturerFlags", manufacturerFlags.toString());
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
     * Returns the stored list itself, so edits made through it appear in the next toXml output.
     */
    public ProtocolOptionList getProtocolOptionList() {
        return protocolOptionList;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public void setFunctionGroup(String functionGroup) {
        this.functionGroup = functionGroup;
    }

    public void setIntegratorId(String integratorId) {
        this.integratorId = integratorId;
    }

    /**
     * Storing null removes the ManufacturerFlags element from the output.
     */
    public void setManufacturerFlags(Long manufacturerFlags) {
        this.manufacturerFlags = manufacturerFlags;
    }

    /**
     * Storing null removes the PosId element; an empty string keeps it as an empty element.
     */
    public void setPosId(String posId) {
        this.posId = posId;
    }

    public void setPrintOptionList(PrintOptionList printOptionList) {
        this.printOptionList = printOptionList;
    }

    public void setProtocolOptionList(ProtocolOptionList protocolOptionList) {
        this.protocolOptionList = protocolOptionList;
    }

    public void setSequenceNumber(Long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
