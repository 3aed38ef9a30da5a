/*
 * Four print mode constants, including no printing and printing fields only.
 */
package app.model;

public enum PrintMode {
    NO_PRINT,
    NORMAL,
    ON_DEVICE,
    FIELDS_ONLY,
}
