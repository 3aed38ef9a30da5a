/*
 * Mutable request bean collecting the amount, user id, transaction data and optional extras for a
 * payment. Five fields have setters; the collections are filled by adding to the objects their
 * getters return. basket, amountDiscount, amountTip, amountOther and retainCard have no setter and
 * start as null. toString prints all twelve fields.
 */
package app.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * payment request
 */
public class PaymentRequest {
    private Long userId = null;
    private Money amount = null;
    private TransactionData transactionData = null;
    /**
     * The three collections start empty, not null, so their getters return a usable object unless
     * a setter is given null. Only merchantOptions and customerData can be replaced; the others
     * are fixed instances.
     */
    private List merchantOptions = new ArrayList();
    private Map customerData = new HashMap();
    private Map additionalInfo = new HashMap();
    private LoyaltyResult basket = null;
    private DiscountedMoney amountDiscount = null;
    private Money amountTip = null;
    private Money amountOther = null;
    private Boolean retainCard = null;
    private List loyaltyCouponList = new ArrayList();

    /**
     * Returns the live map, not a copy. additionalInfo and loyaltyCouponList have no setter, so
     * adding to the returned collection is the only way to fill them.
     */
    public Map getAdditionalInfo() {
        return additionalInfo;
    }

    public Money getAmount() {
        return amount;
    }

    public DiscountedMoney getAmountDiscount() {
        return amountDiscount;
    }

    public Money getAmountOther() {
        return amountOther;
    }

    public Money getAmountTip() {
        return amountTip;
    }

    public LoyaltyResult getBasket() {
        return basket;
    }

    public Map getCustomerData() {
        return customerData;
    }

    public List getLoyaltyCouponList() {
        return loyaltyCouponList;
    }

    public List getMerchantOptions() {
        return merchantOptions;
    }

    public Boolean getRetainCard() {
        return retainCard;
    }

    public TransactionData getTransactionData() {
        return transactionData;
    }

    public Long getUserId() {
        return userId;
    }

    public void setAmount(Money amount) {
        this.amount = amount;
    }

    public void setCustomerData(Map customerData) {
        this.customerData = customerData;
    }

    public void setMerchantOptions(List merchantOptions) {
        this.merchantOptions = merchantOptions;
    }

    public void setTransactionData(TransactionData transactionData) {
        this.transactionData = transactionData;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Nested objects print through their own toString, so the basket expands to its items and
     * transactionData masks cvc2; null fields print as null.
     */
    @Override
    public String toString()
    {
        return getClass().getCanonicalName()+"("+
                "userId="+userId+" "+
                "amount="+amount+" "+
                "transactionData="+transactionData+" "+
                "merchantOptions="+merchantOptions+" "+
                "customerData="+customerData+" "+
                "additionalInfo="+additionalInfo+" "+
                "basket="+basket+" "+
                "amountDiscount="+amountDiscount+" "+
                "amountTip="+amountTip+" "+
                "amountOther="+amountOther+" "+
                "retainCard="+retainCard+" "+
                "loyaltyCouponList="+loyaltyCouponList+")";
    }
}// end public class PaymentRequest
