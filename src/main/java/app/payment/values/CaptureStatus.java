package app.payment.values;

/** The status that the online payment server gives a capture. */
public enum CaptureStatus {
    PENDING,
    CAPTURED;

    /** The status of that name; any other text throws IllegalArgumentException. */
    public static CaptureStatus fromValue(String value) {
        return valueOf(value);
    }
}
