/*
 * Builds a FinTransaction/AuthorizeCredit request. The constructor presets the group and function
 * names, and callers fill the remaining optional parts through setters. toElement then assembles a
 * talteza:Request element from whichever fields are non-null, adding the amount, language,
 * transaction data and option list as children.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class AuthorizeCreditRequest extends TransactionRequest2 {

    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Amount amount = null;
    private String language = null;
    private TransactionData transactionData = null;
    private MerchantOptionList merchantOptionList = null;

    /**
     * Everything except the two names starts null. A request built without further setter calls
     * yields only the namespace, FunctionGroup and Function attributes.
     */
    public AuthorizeCreditRequest() {
        this.setFunctionGroup("FinTransaction");
        this.setFunction("AuthorizeCredit");
    }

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

    public void setAmount(Amount value) {
        this.amount = value;
    }

    public void setFunction(String value) {
        this.function = value;
    }

    public void setFunctionGroup(String value) {
        this.functionGroup = value;
    }

    public void setLanguage(String value) {
        this.language = value;
    }

    public void setMerchantOptionList(MerchantOptionList value) {
        this.merchantOptionList = value;
    }

    public void setSequenceNumber(Long value) {
        this.sequenceNumber = value;
    }

    public void setTransactionData(TransactionData value) {
        this.transactionData = value;
    }

    @Override
    public XmlElement toElement() {
        XmlElement ele = new XmlElement("talteza:Request");

        setAttribute(ele, "xmlns:talteza", "http://www.six-payment-services.com/");
        if (this.functionGroup != null) setAttribute(ele, "FunctionGroup", this.functionGroup);
        if (this.function != null) setAttribute(ele, "Function", this.function);
        if (this.sequenceNumber != null) setAttribute(ele, "SequenceNumber", this.sequenceNumber.toString());
        // Children are added in this fixed order whatever order the setters were called in.
        // Language goes in as a text child rather than an attribute. Calling a setter with null
        // removes that part from the output.
        if (this.amount != null) addChild(ele, "talteza:Amount", this.amount);
        if (this.language != null) addTextChild(ele, "talteza:Language", this.language);
        if (this.transactionData != null) addChild(ele, "talteza:TransactionData", this.transactionData);
        if (this.merchantOptionList != null) addChild(ele, "talteza:MerchantOptionList", this.merchantOptionList);

        return ele;
    }

}
