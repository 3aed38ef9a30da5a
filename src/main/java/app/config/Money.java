package app.config;

import app.model.Currency2;

import java.math.BigDecimal;

/**
 * Money is a simple tuple, representing a value in a certain currency.
 *
 * Value for the money object needs to be given as fixedpoint integer with the given exponent.
 */
public class Money {
    /**
     * amount is a fixed-point integer: the real value is amount divided by 10 to the power
     * exponent, so 1250 with exponent 2 stands for 12.50.
     */
    private long amount;
    private Currency2 currency;
    private int exponent;

    /**
     * Create a money object
     * @param amount fixed-point integer quantity of the currency.
     * @param currency A currency object.
     * @param exponent Exponent for the fixed-point value.
     */
    public Money(int amount, Currency2 currency, int exponent){
        // An int amount binds to this overload rather than to the long one, and is widened to
        // long.
        this.amount = amount;
        this.currency = currency;
        this.exponent = exponent;
    }

    /**
     * Create a money object.
     * The exponent for the given value is assumed to be that of the currency.
     * @param amount fixed-point quantity of the currency.
     * @param currency A currency object.
     */
    public Money(long amount, Currency2 currency){
        this.amount = amount;
        this.currency = currency;
        // currency must not be null, because its exponent is read here.
        this.exponent = currency.exponent;
    }

    /**
     * Create a money object.
     * @param amount fixed-point quantity of the currency.
     * @param currency A currency object.
     * @param exponent Exponent for the fixed-point value.
     */
    public Money(long amount, Currency2 currency, int exponent){
        // Negative exponents are rejected. Zero means the amount is counted in whole units.
        if(exponent < 0)
            throw new IllegalArgumentException();
        this.amount = amount;
        this.currency = currency;
        this.exponent = exponent;
    }

    /**
     * Create a money object.
     * The exponent for the given value is assumed to be that of the currency.
     * The quantity is scaled to a fixed-point integer with the given currencies exponent
     * @param amount Quantity for the given currency.
     * @param currency A currency object.
     */
    public Money(double amount, Currency2 currency){
        // The value is scaled, then rounded half to even: 12.5 with exponent 2 gives 1250, 0.125
        // gives 12 and 0.375 gives 38. The exact binary value of the double is used, so a decimal
        // like 0.005 may not sit exactly halfway.
        this.amount = new BigDecimal(amount).scaleByPowerOfTen(currency.exponent).setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue();
        this.currency = currency;
        this.exponent = currency.exponent;
    }

    /**
     * @return The amount for the currency as a fixed-point value.
     */
    public long getAmount() {
        return amount;
    }

    /**
     * @return The currency for the amount.
     */
    public Currency2 getCurrency() {
        return currency;
    }

    /**
     * @return The exponent for the fixed-point amount.
     */
    public int getExponent() {
        return exponent;
    }

    @Override
    public String toString() {
        return this.getClass().getCanonicalName() + "(amount=" + amount + " currency=" + currency + " exponent=" + exponent + ")";
    }
}
