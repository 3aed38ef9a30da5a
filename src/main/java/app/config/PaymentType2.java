/*
 * Holds a basket item's quantity as an unscaled integer, together with its exponent and unit, and
 * never changes them; the caller does the scaling. toString prints the raw fields after the
 * canonical class name.
 */
package app.config;

/**
 * The quantity of a basket item: the number scaled by the exponent (1500 with exponent 3 is 1.5)
 * and the unit, e.g. "l" or "kg".
 */
public class PaymentType2 {

    private final int quantity;
    private final int exponent;
    private final String quantityType;

    public PaymentType2(int quantity, int exponent, String quantityType) {
        this.quantity = quantity;
        this.exponent = exponent;
        this.quantityType = quantityType;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getExponent() {
        return exponent;
    }

    public String getQuantityType() {
        return quantityType;
    }

    @Override
    public String toString() {
        return getClass().getCanonicalName() + "(quantity=" + quantity + " exponent=" + exponent
                + " quantityType=" + quantityType + ")";
    }
}
