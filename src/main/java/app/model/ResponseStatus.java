/*
 * Ten response status constants; CODE and PIN results each come as an OK/NOK pair.
 */
package app.model;

public enum ResponseStatus {
    OK,
    CORR,
    STOP,
    CARD_READER,
    AUTO_CONFIRM,
    TIMEOUT,
    CODE_OK,
    CODE_NOK,
    PIN_OK,
    PIN_NOK,
}
