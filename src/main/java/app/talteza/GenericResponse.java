/*
 * Reads the header attributes of a talteza:Response element into fields and writes them back out
 * through toXml, with no child elements. There are no setters, so the constructor is the only
 * place fields get values. toXml therefore reproduces only the attributes the input had. Numeric
 * attributes become Long values, and the time stamp is kept as a TerminalInfo built from a fixed
 * pattern.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class GenericResponse extends TransactionRequest2 {
    /**
     * Each field stays null when its attribute is absent, and toXml uses that null to leave the
     * attribute out.
     */
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long resultCode = null;
    private TerminalInfo timeStamp = null;
        
    public GenericResponse(XmlElement response) {
        if (hasAttribute(response,"FunctionGroup"))
            functionGroup = getAttribute(response,"FunctionGroup");
        if (hasAttribute(response,"Function"))
            function = getAttribute(response, "Function");
        // If the attribute is present but empty, the field becomes 0 rather than null, so toXml
        // writes SequenceNumber="0". Non-numeric text makes Long.parseLong throw
        // NumberFormatException out of the constructor.
        if (hasAttribute(response,"SequenceNumber"))
            sequenceNumber = !getAttribute(response, "SequenceNumber").isEmpty() ? Long.parseLong(getAttribute(response, "SequenceNumber")) : 0;
        // ResultCode follows the same rule: absent stays null, empty becomes 0, and non-numeric
        // text throws NumberFormatException.
        if (hasAttribute(response,"ResultCode"))
            resultCode = !getAttribute(response, "ResultCode").isEmpty() ? Long.parseLong(getAttribute(response, "ResultCode")) : 0;
        // toXml formats with this same pattern, so reading and writing use one layout: eight date
        // digits, a literal T, six time digits, then a zone offset.
        if (hasAttribute(response,"TimeStamp"))
            timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(response, "TimeStamp"));
    }

    
    /**
     * Creates a new XmlElement containing the payload.
     * @return The new XmlElement.
     */
    @Override
    public XmlElement toXml() {
        
        final XmlElement payload = new XmlElement("talteza:Response");
        
        // Declared on every output so the talteza: prefix of this element resolves.
        setAttribute(payload, "xmlns:talteza","http://www.six-payment-services.com/");
        if (functionGroup != null)
            setAttribute(payload, "FunctionGroup", functionGroup);
        if (function != null)
            setAttribute(payload, "Function", function);
        if (sequenceNumber != null)
            setAttribute(payload, "SequenceNumber", sequenceNumber.toString());
        if (resultCode!=null)
            setAttribute(payload, "ResultCode", resultCode.toString());
        if (timeStamp != null)
            setAttribute(payload, "TimeStamp", timeStamp.format("yyyyMMdd'T'HHmmssZ"));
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
}
