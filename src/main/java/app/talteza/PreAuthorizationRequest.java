/*
 * Builds an outgoing PreAuthorization request: callers fill the fields through setters, and toXml
 * turns them into a talteza:Request element. Nothing is parsed here. The constructor only presets
 * the function group and the function, and every other field stays null, and so out of the output,
 * until it is set. Header values go out as attributes and the remaining values as child elements.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class PreAuthorizationRequest extends TransactionRequest2 {
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long usrId = null;
    private Amount amount = null;
    private MerchantOptionList merchantOptionList = null;
    private CustomerData customerData = null;
    private TransactionData transactionData = null;
    private String language = null;
    private Boolean retainCardFlag = null;

    /**
     * The two presets name the operation in the root attributes; calling either setter afterwards
     * replaces them, and setting null drops the attribute.
     */
    public PreAuthorizationRequest() {
        setFunctionGroup("FinTransaction");
        setFunction("PreAuthorization");
    }

    @Override
    public XmlElement toXml() {
        XmlElement element = new XmlElement("talteza:Request");

        // The prefix is always declared because every child name below uses the talteza: prefix.
        setAttribute(element, "xmlns:talteza", "http://www.six-payment-services.com/");
        if (this.functionGroup != null) setAttribute(element, "FunctionGroup", this.functionGroup);
        if (this.function != null) setAttribute(element, "Function", this.function);
        if (this.sequenceNumber != null) setAttribute(element, "SequenceNumber", this.sequenceNumber.toString());
        // UsrId and Language are plain text children, while the object-valued parts are passed to
        // addChild under their talteza names.
        if (this.usrId != null) setChildText(element, "talteza:UsrId", this.usrId.toString());
        if (this.amount != null) addChild(element, "talteza:Amount", this.amount);
        if (this.merchantOptionList != null) addChild(element, "talteza:MerchantOptionList", this.merchantOptionList);
        if (this.customerData != null) addChild(element, "talteza:CustomerData", this.customerData);
        if (this.transactionData != null) addChild(element, "talteza:TransactionData", this.transactionData);
        if (this.language != null) setChildText(element, "talteza:Language", this.language);
        // True is written as the text 1 and false as 0; null leaves the child out.
        if (this.retainCardFlag != null) setChildText(element, "talteza:RetainCardFlag", this.retainCardFlag ? "1" : "0");

        return element;
    }

    @Override
    public String getFunction() {
        return this.function;
    }

    @Override
    public String getFunctionGroup() {
        return this.functionGroup;
    }

    /**
     * Returns whatever setSequenceNumber last stored, or null if it was never called.
     */
    @Override
    public Long getSequenceNumber() {
        return this.sequenceNumber;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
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

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMerchantOptionList(MerchantOptionList merchantOptionList) {
        this.merchantOptionList = merchantOptionList;
    }

    /**
     * Accepts null, which removes the flag from the output again.
     */
    public void setRetainCardFlag(Boolean retainCardFlag) {
        this.retainCardFlag = retainCardFlag;
    }

    /**
     * No default is set, so unless a caller supplies one the request has no SequenceNumber
     * attribute.
     */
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
