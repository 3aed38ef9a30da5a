/*
 * Four constants selecting signature capture, a dialog, a card command or terminal printing.
 */
package app.model;

public enum DisplayCommand {

    SHOW_SIGNATURE_CAPTURE,

    SHOW_DIALOG,

    SEND_CARD_COMMAND,

    PRINT_ON_TERMINAL
}
