/*
 * Pairs a list of receipts with a list of receipt items, both exposed read-only.
 */
package app.config;

import java.util.Collections;
import java.util.List;

public class Receipt {

    @Override
    public String toString() {
        return getClass().getCanonicalName() + "("
            + "receipts" + "=" + receipts + " "
            + "receiptItems" + "=" + receiptItems + ")";
    }

    public Receipt(List receipts, List receiptItems) {
        // unmodifiableList wraps the list rather than copying it, so later changes to the caller's
        // lists show through; a null list throws NullPointerException.
        this.receipts = Collections.unmodifiableList(receipts);
        this.receiptItems = Collections.unmodifiableList(receiptItems);
    }

    public List getReceiptItems() {
        return receiptItems;
    }

    public List getReceipts() {
        return receipts;
    }

    private final List receipts;
    private final List receiptItems;
}
