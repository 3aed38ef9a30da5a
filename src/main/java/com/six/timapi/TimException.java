/*
 * Checked exception carrying an ErrorCode, with optional receipts and additional info. Only the
 * receipts can change after construction, through setPrintData.
 */
package com.six.timapi;

import java.util.Map;

import app.config.Receipt;
import app.model.ErrorCode;

/**
 * The exception of the payment-terminal library: a failed request or connection, with its
 * {@link ErrorCode} and the receipts that the terminal printed for it, if any.
 */
public class TimException extends Exception {

    private final ErrorCode errorCode;
    private Receipt printData;
    private Map additionalInfo;

    public TimException(ErrorCode errorCode) {
        // The message is the code's string form. The receipts stay null until setPrintData, and
        // additionalInfo stays null.
        super(String.valueOf(errorCode));
        this.errorCode = errorCode;
    }

    /**
     * A failure that the answering side explains: its text (the message, else the code's name), the
     * receipts printed for it, its cause, and what else the answer held (e.g. the transaction id
     * and the processor's answer), by name. The result code and text are the answering side's
     * own, where it has them.
     */
    public TimException(ErrorCode errorCode, String errorText, Receipt printData, Throwable cause, Map additionalInfo,
            String resultCode, String resultText) {
        // A null errorText falls back to the code's string form, and the cause is kept for
        // getCause.
        super(errorText != null ? errorText : String.valueOf(errorCode), cause);
        this.errorCode = errorCode;
        this.printData = printData;
        this.additionalInfo = additionalInfo;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Receipt getPrintData() {
        return printData;
    }

    /**
     * Replaces the receipts set by either constructor; the error code and additional info never
     * change.
     */
    public void setPrintData(Receipt printData) {
        this.printData = printData;
    }

    public Map getAdditionalInfo() {
        return additionalInfo;
    }
}
