/*
 * Three reader mode constants: closed, open or dialog, with CLOSED at ordinal 0.
 */
package app.model;

public enum ReaderMode {

    CLOSED,
    OPEN,
    DIALOG,
}
