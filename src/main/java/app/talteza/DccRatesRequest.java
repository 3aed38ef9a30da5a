package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * ElementBase for internal class "DccRatesRequest" of the
 * namespace "talteza".
 *
 */
public class DccRatesRequest
        extends TransactionRequest2 {
    private String functionGroup = null;
    private String function = null;
    /**
     * Stays null until setSequenceNumber is called, and until then SequenceNumber is left out of
     * the request.
     */
    private Long sequenceNumber = null;


    /**
     * DCC request
     */
    public DccRatesRequest() {
        // A new request defaults to FunctionGroup "Admin" and Function "DccRates". Callers can
        // replace either through the setters before toElement.
        this.setFunctionGroup("Admin");
        this.setFunction("DccRates");
    }

    /**
     * Returns the "FunctionGroup" value of this element.
     *
     * @return the functionGroup
     */
    @Override
    public String getFunctionGroup() {
        return this.functionGroup;
    }

    /**
     * Returns the "Function" value of this element.
     *
     * @return the function
     */
    @Override
    public String getFunction() {
        return this.function;
    }

    /**
     * Returns the "SequenceNumber" value of this element.
     *
     * @return the sequenceNumber
     */
    @Override
    public Long getSequenceNumber() {
        return this.sequenceNumber;
    }


    /**
     * Sets a Function
     *
     * @param value function
     */
    public void setFunction(String value) {
        this.function = value;
    }

    /**
     * Sets a functiongroup
     *
     * @param value functiongroup
     */
    public void setFunctionGroup(String value) {
        this.functionGroup = value;
    }

    /**
     * Sets a sequence number
     *
     * @param value number sequence
     */
    public void setSequenceNumber(Long value) {
        this.sequenceNumber = value;
    }

    /**
     * Marshalls a dcc request
     *
     * @return Structured xml dcc request
     */
    @Override
    public XmlElement toElement() {
        // The request carries only attributes, no child elements. The namespace is declared first,
        // then the non-null FunctionGroup, Function and SequenceNumber.
        XmlElement result = new XmlElement("talteza:Request");
        setAttribute(result, "xmlns:talteza",
                "http://www.six-payment-services.com/");

        if (this.functionGroup != null) {
            setAttribute(result, "FunctionGroup", this.functionGroup);
        }
        if (this.function != null) {
            setAttribute(result, "Function", this.function);
        }
        if (this.sequenceNumber != null) {
            setAttribute(result, "SequenceNumber", this.sequenceNumber.toString());
        }

        return result;
    }
}
