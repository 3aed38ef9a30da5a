/*
 * Builds an outgoing talteza:Request for a phone-authorized purchase reservation. The constructor
 * presets FunctionGroup and Function. Callers supply the sequence number, transaction data and
 * amount through setters, and toElement then serializes every part that is non-null.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class PurchaseReservationPhoneAuthorizedRequest extends TransactionRequest2 {
    private Amount amount;
    private String function;
    private String functionGroup;
    private MerchantOptionList merchantOptionList;
    private Long sequenceNumber;
    private TransactionData transactionData;

    public PurchaseReservationPhoneAuthorizedRequest() {
        this.functionGroup = null;
        this.function = null;
        this.sequenceNumber = null;
        this.transactionData = null;
        this.amount = null;
        this.merchantOptionList = null;
        // These defaults identify the operation. Overwriting them with setFunction or
        // setFunctionGroup changes which request the XML describes.
        setFunctionGroup("FinTransaction");
        setFunction("PurchaseReservationPhoneAuthorized");
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:Request");
        setAttribute(xmlElement, "xmlns:talteza", "http://www.six-payment-services.com/");
        if (this.functionGroup != null) {
            setAttribute(xmlElement, "FunctionGroup", this.functionGroup);
        }
        if (this.function != null) {
            setAttribute(xmlElement, "Function", this.function);
        }
        if (this.sequenceNumber != null) {
            setAttribute(xmlElement, "SequenceNumber", this.sequenceNumber.toString());
        }
        // TransactionData is appended before Amount here, the reverse of
        // PurchasePhoneOrderedRequest. Output order follows the order of these calls.
        if (this.transactionData != null) {
            addChild(xmlElement, "talteza:TransactionData", this.transactionData);
        }
        if (this.amount != null) {
            addChild(xmlElement, "talteza:Amount", this.amount);
        }
        if (this.merchantOptionList != null) {
            addChild(xmlElement, "talteza:MerchantOptionList", this.merchantOptionList);
        }
        return xmlElement;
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

    /**
     * The Amount is kept by reference and only serialized when toElement runs, so later changes to
     * it show up in the output.
     */
    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public void setFunction(String str) {
        this.function = str;
    }

    public void setFunctionGroup(String str) {
        this.functionGroup = str;
    }

    /**
     * Written as the SequenceNumber attribute only when non-null, so setting null removes it.
     */
    public void setSequenceNumber(Long l) {
        this.sequenceNumber = l;
    }

    public void setTransactionData(TransactionData transactionData) {
        this.transactionData = transactionData;
    }
}
