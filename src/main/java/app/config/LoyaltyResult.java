/*
 * A loyalty result made of a list of basket items and an authorisation result. The copy
 * constructor rebuilds the item list through BasketItem's copy constructor, while getItems hands
 * out the live list, which is how callers add items.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

/**
 * customer loyalty result
 */
public class LoyaltyResult {
    private List items = new ArrayList();
    private Long loyaltyAuthResult = null;

    public LoyaltyResult()
    {
    }

    /**
     * copy
     */
    public LoyaltyResult(LoyaltyResult lr) {
        // Each element is cast to BasketItem, so a list holding anything else throws
        // ClassCastException. The new list holds new BasketItem objects, but those still share
        // their field objects with the originals.
        for (Object o : lr.items) {
            items.add(new BasketItem((BasketItem) o));
        }
        loyaltyAuthResult = lr.loyaltyAuthResult;
    }

    public List getItems() {
        return items;
    }

    public Long getLoyaltyAuthResult() {
        return loyaltyAuthResult;
    }

    public void setLoyaltyAuthResult(Long loyaltyAuthResult) {
        this.loyaltyAuthResult = loyaltyAuthResult;
    }

    /**
     * items + authResult
     */
    @Override
    public String toString()
    {
        return getClass().getCanonicalName()+"("+
                "itemsResult='"+items+"' "+
                "loyaltyAuthResult='"+loyaltyAuthResult+"')";
    }
}
