/*
 * Assembles an outgoing talteza:Request for a purchase with cashback. The constructor presets the
 * function group and function, and the caller fills in the other parts through setters. toXml then
 * writes the sequence number as an attribute and the user id, amount, AmountOther, transaction
 * data, merchant options and customer data as child elements, each only when set. Nested parts are
 * written by their own types through addChildElement, so this class decides only which parts
 * appear and in what order.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class PurchaseWithCashbackRequest extends TransactionRequest2
{
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long usrId = null;
    /**
     * Amount and amountOther are written as separate children, and nothing here adds them,
     * compares them or checks their currencies.
     */
    private Amount amount = null;
    private AmountOther amountOther = null;
    private TransactionData transactionData = null;
    private MerchantOptionList merchantOptionList = null;
    private CustomerData customerData = null;

    /**
     * Setting either preset to null through its setter drops that attribute from the XML instead
     * of failing.
     */
    public PurchaseWithCashbackRequest() {
        setFunctionGroup("FinTransaction");
        setFunction("PurchaseWithCashback");
    }

    @Override
    public XmlElement toXml() {
        XmlElement doc = new XmlElement("talteza:Request");
        setAttribute(doc, "xmlns:talteza", "http://www.six-payment-services.com/");

        if (functionGroup != null) setAttribute(doc, "FunctionGroup", functionGroup);
        if (function != null) setAttribute(doc, "Function", function);
        if (sequenceNumber != null) setAttribute(doc, "SequenceNumber", sequenceNumber.toString());

        // The user id is written as the decimal text of the Long, so 42 gives the text "42".
        if (usrId != null) addTextElement(doc, "talteza:UsrId", usrId.toString());

        if (amount != null) addChildElement(doc, "talteza:Amount", amount);
        if (amountOther != null) addChildElement(doc, "talteza:AmountOther", amountOther);

        if (transactionData != null) addChildElement(doc, "talteza:TransactionData", transactionData);
        if (merchantOptionList != null) addChildElement(doc, "talteza:MerchantOptionList", merchantOptionList);

        if (customerData != null) addChildElement(doc, "talteza:CustomerData", customerData);
        return doc;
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

    public void setAmount(Amount amount) {
        this.amount = amount;
    }
    public void setAmountOther(AmountOther amountOther) {
        this.amountOther = amountOther;
    }
    public void setCustomerData(CustomerData customerData) {
        this.customerData = customerData;
    }
    public void setFunction(String function) {
        this.function = function;
    }
    public void setFunctionGroup(String functionGroup) {
        this.functionGroup = functionGroup;
    }
    public void setMerchantOptionList(MerchantOptionList merchantOptionList) {
        this.merchantOptionList = merchantOptionList;
    }
    public void setSequenceNumber(Long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
    public void setTransactionData(TransactionData transactionData) {
        this.transactionData = transactionData;
    }
    public void setUsrId(Long usrId) {
        this.usrId = usrId;
    }
}
