/*
 * Mutable bean for one item of a loyalty basket. Every field starts null and is filled through its
 * setter. The copy constructor copies each field reference, so a copy shares its Money,
 * DiscountedMoney and PaymentType2 objects with the source. LoyaltyResult's copy constructor
 * relies on it to duplicate its item list.
 */
package app.config;

import app.config.PaymentType2;

/**
 * items in customer loyalty basket
 */
public class BasketItem {
    private Long authResult = null;
    private String itemId = null;
    private String loyaltyId = null;
    private Money amount = null;
    private Money amountTotal = null;
    private DiscountedMoney amountDiscount = null;
    private Money amountTax = null;
    private Money amountTip = null;
    private Money amountSumTip = null;
    private Money amountSumOther = null;
    /**
     * Typed PaymentType2 despite its name; the getter and setter pass that type through unchanged.
     */
    private PaymentType2 itemQuantity = null;
    private String prodDescription = null;

    public BasketItem()
    {
    }

    /**
     * Copies all twelve fields by reference, so the new item shares every value object with bi
     * rather than duplicating it. A null bi throws NullPointerException on the first field access.
     */
    public BasketItem(BasketItem bi)
    {
        authResult = bi.authResult;
        itemId = bi.itemId;
        loyaltyId = bi.loyaltyId;
        amount = bi.amount;
        amountTotal = bi.amountTotal;
        amountDiscount = bi.amountDiscount;
        amountTax = bi.amountTax;
        itemQuantity = bi.itemQuantity;
        prodDescription = bi.prodDescription;
        amountTip = bi.amountTip;
        amountSumTip = bi.amountSumTip;
        amountSumOther = bi.amountSumOther;
    }

    public Money getAmount() {
        return amount;
    }

    public DiscountedMoney getAmountDiscount() {
        return amountDiscount;
    }

    public Money getAmountTip() {
        return amountTip;
    }

    public Money getAmountTax() {
        return amountTax;
    }

    public Money getAmountTotal() {
        return amountTotal;
    }

    public Long getAuthResult() {
        return authResult;
    }

    public String getItemId() {
        return itemId;
    }

    public PaymentType2 getItemQuantity() {
        return itemQuantity;
    }

    public String getLoyaltyId() {
        return loyaltyId;
    }

    public String getProdDescription() {
        return prodDescription;
    }

    public Money getAmountSumTip() {
        return amountSumTip;
    }

    public Money getAmountSumOther() {
        return amountSumOther;
    }

    public void setAmount(Money amount) {
        this.amount = amount;
    }

    public void setAmountDiscount(DiscountedMoney amountDiscount) {
        this.amountDiscount = amountDiscount;
    }

    public void setAmountTip(Money amountTip) {
        this.amountTip = amountTip;
    }

    public void setAmountTax(Money amountTax) {
        this.amountTax = amountTax;
    }

    public void setAmountTotal(Money amountTotal) {
        this.amountTotal = amountTotal;
    }

    public void setAuthResult(Long authResult) {
        this.authResult = authResult;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setItemQuantity(PaymentType2 itemQuantity) {
        this.itemQuantity = itemQuantity;
    }

    public void setLoyaltyId(String loyaltyId) {
        this.loyaltyId = loyaltyId;
    }

    public void setProdDescription(String prodDescription) {
        this.prodDescription = prodDescription;
    }

    public void setAmountSumTip(Money amountSumTip) {
        this.amountSumTip = amountSumTip;
    }

    public void setAmountSumOther(Money amountSumOther) {
        this.amountSumOther = amountSumOther;
    }

    @Override
    public String toString()
    {
        // Prints nine fields, each quoted, with null shown as 'null'; amountTip, amountSumTip and
        // amountSumOther are not part of this string and must be read through their getters.
        return getClass().getCanonicalName()+"("+
                "authResult='"+authResult+"' "+
                "itemId='"+itemId+"' "+
                "loyaltyId='"+loyaltyId+"' "+
                "amount='"+amount+"' "+
                "amountTotal='"+amountTotal+"' "+
                "amountDiscount='"+amountDiscount+"' "+
                "amountTax='"+amountTax+"' "+
                "itemQuantity='"+itemQuantity+"' "+
                "prodDescription='"+prodDescription+"')";
    }
}
