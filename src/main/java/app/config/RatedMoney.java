/*
 * Extends Money with an exchange rate and a markup, each a fixed-point integer with its own
 * exponent. The constructor hands amount, currency and exponent to Money, which rejects a negative
 * exponent. Markup and markupExponent are boxed and may be null, which toString prints as null.
 */
package app.config;

import app.model.Currency2;

/**
 * A rated money value.
 */
public class RatedMoney extends Money {
    private final Long rate;
    private final int rateExponent;
    private final Long markup;
    private final Long markupExponent;

    public RatedMoney(long amount, Currency2 currency, int exponent, long rate, int rateExponent, Long markup, Long markupExponent) {
        super(amount, currency, exponent);
        this.rate = rate;
        this.rateExponent = rateExponent;
        this.markup = markup;
        this.markupExponent = markupExponent;
    }


    @Override
    public String toString() {
        return this.getClass().getCanonicalName() + "(amount=" + getAmount() + " currency=" + getCurrency() + " exponent=" + getExponent() +
                " rate=" + rate + " rateExponent=" + rateExponent +
                " markup=" + markup + " markupExponent=" + markupExponent + ")";
    }
}
