/*
 * Assembles an outgoing Purchase request from values set by callers and serialises it as a
 * talteza:Request element. The constructor presets only the function group and the function; all
 * other fields start null and are written only once set. The three header values become root
 * attributes, UsrId and Language become text children, and the rest are objects added as child
 * elements. Compared with PreAuthorizationRequest it adds basket, tip, coupon list and discount,
 * and it lacks the retain-card flag.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class PurchaseRequest extends TransactionRequest2 {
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
    private TipAmount amountTip = null;
    private LoyaltyCouponList loyaltyCouponList = null;
    private DiscountAmount amountDiscount = null;

    /**
     * Presetting through the setters means a later setFunction or setFunctionGroup call overrides
     * these values, and passing null removes the attribute.
     */
    public PurchaseRequest() {
        setFunctionGroup("FinTransaction");
        setFunction("Purchase");
    }

    @Override
    public XmlElement toXml() {
        XmlElement element = new XmlElement("talteza:Request");

        // The prefix is always declared because every child name below uses the talteza: prefix.
        setAttribute(element, "xmlns:talteza", "http://www.six-payment-services.com/");
        if (this.functionGroup != null) setAttribute(element, "FunctionGroup", this.functionGroup);
        if (this.function != null) setAttribute(element, "Function", this.function);
        if (this.sequenceNumber != null) setAttribute(element, "SequenceNumber", this.sequenceNumber.toString());
        // The user id is written in decimal by Long.toString, so 1005 becomes the text 1005.
        if (this.usrId != null) setChildText(element, "talteza:UsrId", this.usrId.toString());
        // Object-valued parts are passed to addChild under the given talteza name, and they are
        // added in the sequence of these calls.
        if (this.amount != null) addChild(element, "talteza:Amount", this.amount);
        if (this.transactionData != null) addChild(element, "talteza:TransactionData", this.transactionData);
        if (this.merchantOptionList != null) addChild(element, "talteza:MerchantOptionList", this.merchantOptionList);
        if (this.customerData != null) addChild(element, "talteza:CustomerData", this.customerData);
        if (this.basket != null) addChild(element, "talteza:Basket", this.basket);
        // Language sits between Basket and AmountTip in the output because of where this call is
        // placed.
        if (this.language != null) setChildText(element, "talteza:Language", this.language);
        // Tip, coupon list and discount come last, after the basket and language.
        if (this.amountTip != null) addChild(element, "talteza:AmountTip", this.amountTip);
        if (this.loyaltyCouponList != null) addChild(element, "talteza:LoyaltyCouponList", this.loyaltyCouponList);
        if (this.amountDiscount != null) addChild(element, "talteza:AmountDiscount", this.amountDiscount);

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
     * Overrides TransactionRequest2; returns null until setSequenceNumber is called.
     */
    @Override
    public Long getSequenceNumber() {
        return this.sequenceNumber;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public void setAmountDiscount(DiscountAmount amountDiscount) {
        this.amountDiscount = amountDiscount;
    }

    public void setAmountTip(TipAmount amountTip) {
        this.amountTip = amountTip;
    }

    public void setBasket(Basket basket) {
        this.basket = basket;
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

    public void setLoyaltyCouponList(LoyaltyCouponList loyaltyCouponList) {
        this.loyaltyCouponList = loyaltyCouponList;
    }

    public void setMerchantOptionList(MerchantOptionList merchantOptionList) {
        this.merchantOptionList = merchantOptionList;
    }

    /**
     * Nothing sets a sequence number by default, so without this call the request has no
     * SequenceNumber attribute.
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
