package com.six.timapi;

import app.config.Receipt;
import app.model.ErrorCode;

/**
 * The exception of the payment-terminal library: a failed request or connection, with its
 * {@link ErrorCode} and the receipts that the terminal printed for it, if any.
 */
public class TimException extends Exception {

    private final ErrorCode errorCode;
    private Receipt printData;

    public TimException(ErrorCode errorCode) {
        super(String.valueOf(errorCode));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Receipt getPrintData() {
        return printData;
    }

    public void setPrintData(Receipt printData) {
        this.printData = printData;
    }
}
