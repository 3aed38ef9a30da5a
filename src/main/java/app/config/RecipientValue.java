/*
 * Pairs a text value with the recipient it is meant for.
 */
package app.config;

import app.model.ReceiptRecipient;

public class RecipientValue {

    @Override
    public String toString() {
        // Prints recipient, then value in single quotes, e.g. value='abc'.
        return getClass().getCanonicalName() + "("
            + "recipient" + "=" + recipient + " "
            + "value" + "=" + "'" + value + "'" + ')';
    }

    /**
     * Both arguments are stored unchecked and may be null.
     */
    public RecipientValue(ReceiptRecipient recipient, String value) {
        this.recipient = recipient;
        this.value = value;
    }

    public ReceiptRecipient getRecipient() {
        return recipient;
    }

    public String getValue() {
        return value;
    }

    private final ReceiptRecipient recipient;
    private final String value;
}
