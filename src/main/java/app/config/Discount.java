/*
 * A Money amount that also carries a text describing the discount; amount, currency and exponent
 * are held by Money.
 */
package app.config;

import app.model.Currency2;

public class Discount extends Money {

    public Discount(int amount, Currency2 currency, int exponent, String discountDescription) {
        super(amount, currency, exponent);
        this.discountDescription = discountDescription;
    }

    @Override
    public String toString() {
        // Reads the inherited values through Money's getters, then appends the description.
        return getClass().getCanonicalName() + "("
            + "amount" + "=" + getAmount() + " "
            + "currency" + "=" + getCurrency() + " "
            + "exponent" + "=" + getExponent() + " "
            + "discountDescription" + "=" + discountDescription + ")";
    }

    private String discountDescription;
}
