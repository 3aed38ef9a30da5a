/*
 * Builds an outgoing request preset to FunctionGroup NonFinTransaction and Function StartCheckout.
 * toElement writes it as a talteza:Request root that carries only attributes and declares the
 * talteza namespace, and it adds no child elements.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class StartCheckoutRequest extends TransactionRequest2 {
    private String functionGroup;
    private String function;
    private Long sequenceNumber;

    public StartCheckoutRequest() {
        super();
        this.functionGroup = null;
        this.function = null;
        this.sequenceNumber = null;
        // These presets overwrite the nulls assigned just above and can in turn be overwritten
        // through the setters.
        this.setFunctionGroup("NonFinTransaction");
        this.setFunction("StartCheckout");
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
        // Omitted while sequenceNumber is null. After setSequenceNumber(12L), toElement emits
        // SequenceNumber="12".
        if (this.sequenceNumber != null) {
            setAttribute(parent, "SequenceNumber", this.sequenceNumber.toString());
        }
        return parent;
    }

    /**
     * Returns the current Function value, which stays StartCheckout unless setFunction changed it.
     */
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

    public void setFunction(String str) {
        this.function = str;
    }

    public void setFunctionGroup(String str) {
        this.functionGroup = str;
    }

    public void setSequenceNumber(Long l) {
        this.sequenceNumber = l;
    }
}
