package app.payment.values;

/** The names of the errors that the online payment server answers with. */
public enum ErrorName {
    ACTION_NOT_SUPPORTED,
    ALIAS_INVALID,
    AMOUNT_INVALID,
    AUTHENTICATION_FAILED,
    BLOCKED_BY_RISK_MANAGEMENT,
    CARD_CHECK_FAILED,
    CARD_CVC_INVALID,
    CARD_CVC_REQUIRED,
    CARD_EXPIRED,
    COMMUNICATION_FAILED,
    COMMUNICATION_TIMEOUT,
    CONDITION_NOT_SATISFIED,
    CURRENCY_INVALID,
    GENERAL_DECLINED,
    INTERNAL_ERROR,
    NO_CONTRACT,
    NO_CREDITS_AVAILABLE,
    PAYMENTMEANS_INVALID,
    PERMISSION_DENIED,
    TOKEN_EXPIRED,
    TOKEN_INVALID,
    TRANSACTION_ABORTED,
    TRANSACTION_ALREADY_CAPTURED,
    TRANSACTION_DECLINED,
    TRANSACTION_IN_WRONG_STATE,
    TRANSACTION_NOT_FOUND,
    TRANSACTION_NOT_STARTED,
    V3DS_AUTHENTICATION_FAILED,
    VALIDATION_FAILED;

    /** The error of that name, or null for a name that is missing or not listed. */
    public static ErrorName fromValue(String value) {
        for (ErrorName name : values()) {
            if (name.name().equals(value)) {
                return name;
            }
        }
        return null;
    }
}
