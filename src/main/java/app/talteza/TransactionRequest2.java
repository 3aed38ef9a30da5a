package app.talteza;

import app.xml.TransactionRequest;
import app.xml.XmlElement;

/**
 * Outgoing request message. Fields are filled through setters and turned into XML only by
 * toElement.
 */
public class TransactionRequest2 extends TransactionRequest {

    // Attributes
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    // Elements
    private Amount amount = null;
    private TransactionData transactionData = null;
    private MerchantOptionList merchantOptionList = null;


    /**
     * Instantiates a new transaction request.
     */
    public TransactionRequest2() {
        // Default Values
        setFunctionGroup("NonFinTransaction");
        // These defaults are written unless the caller replaces them. Setting either one to null
        // drops that attribute from the output.
        setFunction("AdjustReservation");
    }

    @Override
    public XmlElement toElement() {
        XmlElement request = new XmlElement("talteza:Request");

        // The namespace declaration is always written, so the talteza: prefixes on the child
        // elements resolve.
        setAttribute(request, "xmlns:talteza", "http://www.six-payment-services.com/");

        if (!(functionGroup != null)) {
            ;
        } else {
            setAttribute(request, "FunctionGroup", functionGroup);
        }
        if (!(function != null)) {
            ;
        } else {
            setAttribute(request, "Function", function);
        }

        // The sequence number has no default, so it is left out until setSequenceNumber is called
        // with a non-null value.
        if (!(sequenceNumber != null)) {
            ;
        } else {
            setAttribute(request, "SequenceNumber", sequenceNumber.toString());
        }
        // Children are appended in the order Amount, TransactionData, MerchantOptionList, and each
        // one only when it is non-null.
        if (!(amount != null)) {
            ;
        } else {
            addElement(request, "talteza:Amount", amount);
        }
        if (!(transactionData != null)) {
            ;
        } else {
            addElement(request, "talteza:TransactionData", transactionData);
        }
        if (!(merchantOptionList != null)) {
            ;
        } else {
            addElement(request, "talteza:MerchantOptionList", merchantOptionList);
        }

        return request;
    }

    /**
     * Gets the function.
     *
     * @return the function
     */
    @Override
    public String getFunction() {

        // These getters override Message. They return whatever the setters last stored, including
        // null.
        return function;
    }

    /**
     * Gets the function group.
     *
     * @return the function group
     */
    @Override
    public String getFunctionGroup() {

        return functionGroup;
    }

    /**
     * Gets the sequence number.
     *
     * @return the sequence number
     */
    @Override
    public Long getSequenceNumber() {

        return sequenceNumber;
    }

    /**
     * Sets the amount.
     *
     * @param amount the new amount
     */
    // Mutators
    public void setAmount(final Amount amount) {

        this.amount = amount;
    }

    /**
     * Sets the function.
     *
     * @param function the new function
     */
    public void setFunction(final String function) {

        this.function = function;
    }

    /**
     * Sets the function group.
     *
     * @param functionGroup the new function group
     */
    public void setFunctionGroup(final String functionGroup) {

        this.functionGroup = functionGroup;
    }

    /**
     * Sets the sequence number.
     *
     * @param sequenceNumber the new sequence number
     */
    public void setSequenceNumber(final Long sequenceNumber) {

        this.sequenceNumber = sequenceNumber;
    }

    /**
     * Sets the transaction data.
     *
     * @param transactionData the new transaction data
     */
    public void setTransactionData(final TransactionData transactionData) {

        this.transactionData = transactionData;
    }
}
