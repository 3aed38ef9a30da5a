/*
 * Three receipt recipient choices; BOTH is its own value, not a combination of the others.
 */
package app.model;

public enum ReceiptRecipient {
    MERCHANT,
    CARDHOLDER,
    BOTH,
}
