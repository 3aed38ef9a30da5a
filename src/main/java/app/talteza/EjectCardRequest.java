package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * ElementBase for internal class "EjectCardRequest" of the
 * namespace "talteza".
 *
 */
public class EjectCardRequest
        extends TransactionRequest2 {
    private String functionGroup = null;
    private String function = null;
    /**
     * Stays null until setSequenceNumber is called, and until then SequenceNumber is left out of
     * the request.
     */
    private Long sequenceNumber = null;


    /**
     * Eject card request
     */
    public EjectCardRequest() {
        // A new request defaults to FunctionGroup "Admin" and Function "EjectCard". The setters
        // can replace either before toElement.
        this.setFunctionGroup("Admin");
        this.setFunction("EjectCard");

    }

    /**
     * Returns the "FunctionGroup" value of this element.
     */
    @Override
    public String getFunctionGroup() {
        return this.functionGroup;
    }

    /**
     * Returns the "Function" value of this element.
     */
    @Override
    public String getFunction() {
        return this.function;
    }

    /**
     * Returns the "SequenceNumber" value of this element.
     */
    @Override
    public Long getSequenceNumber() {
        return this.sequenceNumber;
    }


    /**
     * Sets the function
     *
     * @param value function
     */
    public void setFunction(String value) {
        this.function = value;
    }

    /**
     * Sets the Functiongroup
     *
     * @param value functiongroup
     */
    public void setFunctionGroup(String value) {
        this.functionGroup = value;
    }

    /**
     * Sets the sequence number
     *
     * @param value number sequence
     */
    public void setSequenceNumber(Long value) {
        this.sequenceNumber = value;
    }

    /**
     * Marshalls a Eject card request
     *
     * @return structured xml eject card request
     */
    @Override
    public XmlElement toElement() {
        // The request has only attributes and no child elements. The namespace comes first, then
        // the non-null FunctionGroup, Function and SequenceNumber.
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
