/*
 * One value printed on a receipt, tagged with the TransactionDataField it stands for and the
 * recipient it is meant for.
 */
package app.config;

import app.model.ReceiptRecipient;
import app.model.TransactionDataField;

public class ReceiptItem {

    @Override
    public String toString() {
        // Only value is wrapped in single quotes; the other two fields print through their own
        // toString.
        return getClass().getCanonicalName() + "("
            + "receiptItemType" + "=" + receiptItemType + " "
            + "recipient" + "=" + recipient + " "
            + "value" + "=" + "'" + value + "'" + ')';
    }

    /**
     * No argument is checked, so null values are stored as given.
     */
    public ReceiptItem(TransactionDataField receiptItemType, ReceiptRecipient recipient, String value) {
        this.receiptItemType = receiptItemType;
        this.recipient = recipient;
        this.value = value;
    }

    public TransactionDataField getReceiptItemType() {
        return receiptItemType;
    }

    public ReceiptRecipient getRecipient() {
        return recipient;
    }

    public String getValue() {
        return value;
    }

    private final TransactionDataField receiptItemType;
    private final ReceiptRecipient recipient;
    private final String value;
}
