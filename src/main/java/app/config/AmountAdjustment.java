/*
 * Money with one added TimeLimitResult, stored by the constructor after super has set amount,
 * currency and exponent; toString prints those three through the inherited getters and then the
 * adjustment result, all on one line.
 */
package app.config;

import app.model.Currency2;
import app.model.TimeLimitResult;

/**
 * Amount with an adjustment result
 */
public class AmountAdjustment extends Money {
    private TimeLimitResult adjustmentResult;

    public AmountAdjustment(long amount, Currency2 currency, int exponent, TimeLimitResult adjustmentResult) {
        super(amount, currency, exponent);
        this.adjustmentResult = adjustmentResult;
    }

    @Override
    public String toString()
    {
        return getClass().getCanonicalName()+"("+
                "amount=" + getAmount() +" "+
                "currency="+getCurrency()+" "+
                "exponent="+getExponent()+" "+
                "adjustmentResult="+adjustmentResult+")";
    }
}
