/*
 * Builds an outgoing talteza:Request for a phone-ordered purchase. The constructor presets
 * FunctionGroup to FinTransaction and Function to PurchasePhoneOrdered. Callers then use setters
 * to fill in the sequence number and user id, plus the amount, transaction data, merchant option
 * and customer data parts, before calling toElement. Any part left null is omitted from the XML.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class PurchasePhoneOrderedRequest extends TransactionRequest2 {
    private Amount amount;
    private CustomerData customerData;
    private String function;
    private String functionGroup;
    private MerchantOptionList merchantOptionList;
    private Long sequenceNumber;
    private TransactionData transactionData;
    private Long usrId;

    public PurchasePhoneOrderedRequest() {
        this.functionGroup = null;
        this.function = null;
        this.sequenceNumber = null;
        this.usrId = null;
        this.amount = null;
        this.transactionData = null;
        this.merchantOptionList = null;
        this.customerData = null;
        // These defaults are applied through the public setters, so a caller can replace or clear
        // them afterwards. A null value drops the attribute from the output.
        setFunctionGroup("FinTransaction");
        setFunction("PurchasePhoneOrdered");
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
        // Children are appended in the order UsrId, Amount, TransactionData, MerchantOptionList,
        // CustomerData. Reordering these calls changes the element order in the output.
        if (this.usrId != null) {
            // The user id is written as a child element with text content, not as an attribute.
            // For example, setUsrId(42L) yields a talteza:UsrId child containing 42.
            addTextChild(xmlElement, "talteza:UsrId", this.usrId.toString());
        }
        if (this.amount != null) {
            addChild(xmlElement, "talteza:Amount", this.amount);
        }
        if (this.transactionData != null) {
            addChild(xmlElement, "talteza:TransactionData", this.transactionData);
        }
        if (this.merchantOptionList != null) {
            addChild(xmlElement, "talteza:MerchantOptionList", this.merchantOptionList);
        }
        if (this.customerData != null) {
            addChild(xmlElement, "talteza:CustomerData", this.customerData);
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

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public void setCustomerData(CustomerData customerData) {
        this.customerData = customerData;
    }

    public void setFunction(String str) {
        this.function = str;
    }

    public void setFunctionGroup(String str) {
        this.functionGroup = str;
    }

    public void setMerchantOptionList(MerchantOptionList merchantOptionList) {
        this.merchantOptionList = merchantOptionList;
    }

    /**
     * This class keeps no counter. The caller supplies the sequence number, and it is written only
     * if set.
     */
    public void setSequenceNumber(Long l) {
        this.sequenceNumber = l;
    }

    public void setTransactionData(TransactionData transactionData) {
        this.transactionData = transactionData;
    }

    public void setUsrId(Long l) {
        this.usrId = l;
    }
}
