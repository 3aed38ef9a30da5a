/*
 * Holds a receipt header entry: a numeric type code, a label, a currency, a priority and a
 * LoyaltyRedemptionError value, all final and read through getters.
 */
package app.config;

import app.model.Currency2;
import app.model.LoyaltyRedemptionError;

public class ReceiptHeader {

    /**
     * Stores the arguments unchecked, keeping nulls as given.
     */
    public ReceiptHeader(int typeCode, String label, Currency2 currency, int priority, LoyaltyRedemptionError kind) {
        this.typeCode = typeCode;
        this.label = label;
        this.currency = currency;
        this.priority = priority;
        this.kind = kind;
    }

    /**
     * Copies every field from source; object fields are shared references, not deep copies.
     */
    public ReceiptHeader(ReceiptHeader source) {
        this.typeCode = source.typeCode;
        this.label = source.label;
        this.currency = source.currency;
        this.priority = source.priority;
        this.kind = source.kind;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public String getLabel() {
        return label;
    }

    public LoyaltyRedemptionError getKind() {
        return kind;
    }

    public Currency2 getCurrency() {
        return currency;
    }

    public int getPriority() {
        return priority;
    }

    private final int typeCode;
    private final String label;
    private final Currency2 currency;
    private final int priority;
    private final LoyaltyRedemptionError kind;
}
