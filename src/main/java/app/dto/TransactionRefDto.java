/*
 * Holds only a transaction id; cancel, capture, inquire and referenced-authorization requests each
 * keep one as their transaction reference.
 */
package app.dto;

/** A transaction of the online payment server, by its id. */
public class TransactionRefDto {

    private String transactionId;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
