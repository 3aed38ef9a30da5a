/*
 * Binds a list of receipt items to a CardServiceType that classifies the receipt.
 */
package app.config;

import app.model.CardServiceType;
import java.util.Collections;
import java.util.List;

public class TypedReceipt {

    public List getReceiptItems() {
        return receiptItems;
    }

    public CardServiceType getReceiptType() {
        return receiptType;
    }

    @Override
    public String toString() {
        // The list is printed under the label receiptItem.
        return getClass().getCanonicalName() + "("
            + "receiptType" + "=" + receiptType + " "
            + "receiptItem" + "=" + receiptItems + ")";
    }

    public TypedReceipt(CardServiceType receiptType, List receiptItems) {
        this.receiptType = receiptType;
        // A read-only view over the caller's list, not a copy; a null list throws
        // NullPointerException.
        this.receiptItems = Collections.unmodifiableList(receiptItems);
    }

    private final CardServiceType receiptType;
    private final List receiptItems;
}
