/*
 * Holds only the source transaction's id; RefundRequest keeps one of these as its source
 * reference.
 */
package app.dto;

/** The earlier transaction that a referenced refund pays back. */
public class SourceRefDto {

    private String transactionId;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
