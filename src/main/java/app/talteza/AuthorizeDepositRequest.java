/*
 * Builds a FinTransaction/AuthorizeDeposit request element. Its constructor presets the group and
 * function names. Setters supply the sequence number, amount, language, transaction data and
 * merchant options, and toElement maps each non-null field onto an attribute or child of a
 * talteza:Request element.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class AuthorizeDepositRequest extends TransactionRequest2 {

    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Amount amount = null;
    private String language = null;
    private TransactionData transactionData = null;
    private MerchantOptionList merchantOptionList = null;

    /**
     * Only the two names are preset. With no other setter calls, the element carries just the
     * namespace, FunctionGroup and Function attributes.
     */
    public AuthorizeDepositRequest() {
        this.setFunctionGroup("FinTransaction");
        this.setFunction("AuthorizeDeposit");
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
        // Nothing is validated here: a null field is simply left out. Children go in the fixed
        // order Amount, Language, TransactionData, MerchantOptionList, regardless of when each
        // setter ran.
        XmlElement ele = new XmlElement("talteza:Request");

        setAttribute(ele, "xmlns:talteza", "http://www.six-payment-services.com/");
        if (this.functionGroup != null) setAttribute(ele, "FunctionGroup", this.functionGroup);
        if (this.function != null) setAttribute(ele, "Function", this.function);
        if (this.sequenceNumber != null) setAttribute(ele, "SequenceNumber", this.sequenceNumber.toString());
        if (this.amount != null) addChild(ele, "talteza:Amount", this.amount);
        // Language is emitted as a text child, not as an attribute like the header fields above.
        if (this.language != null) addTextChild(ele, "talteza:Language", this.language);
        if (this.transactionData != null) addChild(ele, "talteza:TransactionData", this.transactionData);
        if (this.merchantOptionList != null) addChild(ele, "talteza:MerchantOptionList", this.merchantOptionList);

        return ele;
    }

}
