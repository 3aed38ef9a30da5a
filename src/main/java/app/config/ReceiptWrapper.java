/*
 * Wraps a receipt with a partial flag; the flag has no getter and is not read by this class.
 */
package app.config;

public class ReceiptWrapper {

    public ReceiptWrapper(Receipt receipt, boolean partial) {
        this.receipt = receipt;
        this.partial = partial;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    private final Receipt receipt;
    private final boolean partial;
}
