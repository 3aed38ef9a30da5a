/*
 * Twelve terminal states, from BUSY at ordinal 0 through card reading and PIN entry to commit
 * wait.
 */
package app.model;

public enum TerminalState {

    BUSY,
    IDLE,
    WAIT_FOR_CARD,
    READING_CARD,
    APPLICATION_SELECTION,
    WAIT_FOR_PROCEED,
    DCC_SELECTION,
    ENTER_TIP,
    PIN_ENTRY,
    SIGNATURE_CAPTURE,
    PROCESSING,
    WAIT_FOR_COMMIT,
}
