package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * ElementBase for internal class "FinTransactionRequest2" of
 * the namespace "talteza".
 *
 */
public class FinTransactionRequest2
        extends TransactionRequest2 {
    /**
     * Null fields are left out by toElement, and the setters accept null to drop a value from the
     * output.
     */
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long usrId = null;
    private Amount amount = null;
    private TransactionData transactionData = null;
    private MerchantOptionList merchantOptionList = null;
    private CustomerData customerData = null;
    private Basket basket = null;
    private String language = null;


    /**
     * Finance transaction request
     */
    public FinTransactionRequest2() {
        // A new request defaults to FunctionGroup "FinTransaction" and Function "Credit". Callers
        // change these through the setters before marshalling.
        this.setFunctionGroup("FinTransaction");
        this.setFunction("Credit");

    }

    /**
     * Returns the "FunctionGroup" value of this element.
     *
     * @return the functionGroup
     */
    @Override
    public String getFunctionGroup() {
        return this.functionGroup;
    }

    /**
     * Returns the "Function" value of this element.
     *
     * @return the function
     */
    @Override
    public String getFunction() {
        return this.function;
    }

    /**
     * Returns the "SequenceNumber" value of this element.
     *
     * @return the sequenceNumber
     */
    @Override
    public Long getSequenceNumber() {
        return this.sequenceNumber;
    }


    /**
     * Sets the amount
     *
     * @param value of this transaction
     */
    public void setAmount(
            Amount value) {
        this.amount = value;
    }

    /**
     * Sets a basket
     *
     * @param value this should be a list of items
     */
    public void setBasket(
            Basket value) {
        this.basket = value;
    }

    /**
     * Set the customer data
     *
     * @param value customer data
     */
    public void setCustomerData(
            CustomerData value) {
        this.customerData = value;
    }

    /**
     * Sets a function
     *
     * @param value function
     */
    public void setFunction(String value) {
        this.function = value;
    }

    /**
     * Sets the function group.
     *
     * @param value function group
     */
    public void setFunctionGroup(String value) {
        this.functionGroup = value;
    }

    /**
     * Sets optional merchant data
     *
     * @param value (optional) merchant data
     */
    public void setMerchantOptionList(
            MerchantOptionList value) {
        this.merchantOptionList = value;
    }

    /**
     * Sets a sequence number
     *
     * @param value Sequence number to keep track of a series of
     *              transactions
     */
    public void setSequenceNumber(Long value) {
        // Stays null unless set, and then SequenceNumber is not written at all.
        this.sequenceNumber = value;
    }

    /**
     * Sets Transaction specific data
     *
     * @param value transaction specifc data
     */
    public void setTransactionData(
            TransactionData value) {
        this.transactionData = value;
    }

    /**
     * Sets a user id
     *
     * @param value User identifier
     */
    public void setUsrId(Long value) {
        this.usrId = value;
    }

    /**
     * Marshalls transaction request
     *
     * @return XmlElements structured transaction request
     */
    @Override
    public XmlElement toElement() {
        // Child elements are added in a fixed order: UsrId, Amount, TransactionData,
        // MerchantOptionList, CustomerData, Basket, Language. Reordering these blocks changes the
        // XML produced.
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
            // Written as decimal text by Long.toString, for example 42 becomes "42".
            setAttribute(result, "SequenceNumber", this.sequenceNumber.toString());
        }
        if (this.usrId != null) {
            // UsrId goes out as a child text element, not as an attribute like SequenceNumber.
            addTextElement(result, "talteza:UsrId",
                    this.usrId.toString());
        }
        if (this.amount != null) {
            addElement(result, "talteza:Amount",
                    this.amount);
        }
        if (this.transactionData != null) {
            addElement(result,
                    "talteza:TransactionData", this.transactionData);
        }
        if (this.merchantOptionList != null) {
            addElement(result,
                    "talteza:MerchantOptionList", this.merchantOptionList);
        }
        if (this.customerData != null) {
            addElement(result, "talteza:CustomerData",
                    this.customerData);
        }
        if (this.basket != null) {
            addElement(result, "talteza:Basket",
                    this.basket);
        }
        if (this.language != null) {
            addTextElement(result, "talteza:Language",
                    this.language);
        }

        return result;
    }
}
