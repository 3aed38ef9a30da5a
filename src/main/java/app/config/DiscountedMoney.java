package app.config;

import app.model.Currency2;

/**
 * A money value with a discount id.
 */
public class DiscountedMoney extends Money {
    /**
     * discountId is not checked and may be null.
     */
    private String discountId;

    /**
     * Create a DiscountedMoney with the given amount, currency, exponent and discount id.
     */
    public DiscountedMoney(long amount, Currency2 currency, int exponent, String discountId) {
        // This goes through the checked constructor, so a negative exponent throws
        // IllegalArgumentException.
        super(amount, currency, exponent);
        this.discountId = discountId;
    }

    /**
     * Get the discount id for this money.
     * @return The discount id of the money.
     */
    public String getDiscountId() {
        return discountId;
    }


    @Override
    public String toString() {
        return this.getClass().getCanonicalName() + "(amount=" + getAmount() + " currency=" + getCurrency() + " exponent=" + getExponent() + " discountId=" + discountId + ")";
    }
}
