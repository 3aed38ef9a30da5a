/*
 * Two report kind constants, shift and balance, with SHIFT at ordinal 0.
 */
package app.model;

public enum ReportType {
    SHIFT,
    BALANCE,
}
