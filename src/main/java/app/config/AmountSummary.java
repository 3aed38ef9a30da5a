/*
 * Immutable holder of a count, three Money totals, a list of transaction details, a currency and
 * an exponent, all fixed at construction. No getters are shown, so toString, which prints every
 * field on one line, is the only way these values are read.
 */
package app.config;

import app.model.Currency2;
import java.util.Collections;
import java.util.List;

/**
 * Summary of amounts and transactions
 */
public class AmountSummary
{
    private final int count;
    private final Money amountSum;
    private final Money amountSumTip;
    private final Money amountSumOther;
    private final List trxDetails;
    private final Currency2 currency;
    private final int exponent;

    public AmountSummary(int count, Money amountSum, Money amountSumTip, Money amountSumOther, List trxDetails, Currency2 currency, int exponent)
    {
        this.count = count;
        this.amountSum = amountSum;
        this.amountSumTip = amountSumTip;
        this.amountSumOther = amountSumOther;
        // The list becomes a read-only view, so code holding this object cannot change it, but
        // later changes the caller makes to the passed list still show through. A null list throws
        // NullPointerException here.
        this.trxDetails = Collections.unmodifiableList(trxDetails);
        this.currency = currency;
        this.exponent = exponent;
    }

    @Override
    public String toString()
    {
        return getClass().getCanonicalName()+"("+
                "count="+count+" "+
                "amountSum="+amountSum+" "+
                "amountSumTip="+amountSumTip+" "+
                "amountSumOther="+amountSumOther+" "+
                "trxDetails="+trxDetails+" "+
                "currency="+currency+" "+
                "exponent="+exponent+")";
    }
}
