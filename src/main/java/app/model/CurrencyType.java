/*
 * Three constants distinguishing local, foreign and DCC currency handling.
 */
package app.model;

public enum CurrencyType {
    LOCAL,
    FOREIGN,
    DCC
}
