/*
 * Pairs a receipt with a CounterSet value; only the receipt has a getter.
 */
package app.config;

public class ReceiptContainer {

    public ReceiptContainer(CounterSet kind, Receipt receipt) {
        this.kind = kind;
        this.receipt = receipt;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    private final CounterSet kind;
    private final Receipt receipt;
}
