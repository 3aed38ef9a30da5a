/*
 * Four constants naming receipt parts to suppress: header, signature, ECR info or EFT info.
 */
package app.model;

public enum ReceiptSuppression {
    SUPPRESS_HEADER,
    SUPPRESS_SIGNATURE,
    SUPPRESS_ECR_INFO,
    SUPPRESS_EFT_INFO
}
