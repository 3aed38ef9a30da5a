package app.payment.values;

/** The status of a transaction on the online payment server. */
public enum TransactionStatus {
    PENDING,
    AUTHORIZED,
    CAPTURED,
    CANCELED;

    /** The status of that name; any other text throws IllegalArgumentException. */
    public static TransactionStatus fromValue(String value) {
        return valueOf(value);
    }
}
