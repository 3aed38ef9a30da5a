/*
 * Single-constant enum naming TALTEZA as the only protocol format value.
 */
package app.model;

public enum ProtocolFormat {
    TALTEZA
}
