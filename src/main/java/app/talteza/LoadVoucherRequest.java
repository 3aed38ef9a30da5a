/*
 * Builds a talteza:Request for the FinTransaction group's LoadVoucher function. The constructor
 * presets the group and function. Callers fill in the sequence number, amount, transaction data
 * and merchant options through setters. toXml writes the three header values as attributes and
 * each part that was set as a child element. Any part left null is omitted, so the element carries
 * only what was set.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * Represents a Request.
 */
public class LoadVoucherRequest extends TransactionRequest2 {
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Amount amount = null;
    private TransactionData transactionData = null;
    private MerchantOptionList merchantOptionList = null;
    
    /**
     * Presets group and function; every other field starts null until its setter is called.
     */
    public LoadVoucherRequest() {
        super();
        setFunctionGroup("FinTransaction");
        setFunction("LoadVoucher");
    }

    /**
     * Creates a new XmlElement containing the payload.
     * @return The new XmlElement.
     */
    @Override
    public XmlElement toXml() {
        final XmlElement payload = new XmlElement("talteza:Request");
        // Always declared so the talteza: prefix on this element and its children resolves.
        setAttribute(payload, "xmlns:talteza","http://www.six-payment-services.com/");
        if (functionGroup != null)
            setAttribute(payload, "FunctionGroup", functionGroup);
        if (function != null)
            setAttribute(payload, "Function", function);
        if (sequenceNumber != null)
            setAttribute(payload, "SequenceNumber", sequenceNumber.toString());
        // Children are appended in a fixed order, amount, then transaction data, then merchant
        // options, whatever order the setters were called in.
        if (amount != null)
            addElement(payload, "talteza:Amount", amount);
        if (transactionData != null)
            addElement(payload, "talteza:TransactionData", transactionData);
        if (merchantOptionList != null)
            addElement(payload, "talteza:MerchantOptionList", merchantOptionList);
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
     * The field holds the caller's object itself, not a copy; storing null removes the Amount
     * child from the next toXml output.
     */
    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public void setFunctionGroup(String functionGroup) {
        this.functionGroup = functionGroup;
    }

    /**
     * Storing null here removes the MerchantOptionList child from the output.
     */
    public void setMerchantOptionList(MerchantOptionList merchantOptionList) {
        this.merchantOptionList = merchantOptionList;
    }

    public void setSequenceNumber(Long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setTransactionData(TransactionData transactionData) {
        this.transactionData = transactionData;
    }
}
