/*
 * Three security module states: disabled, active or tampered, in that ordinal order.
 */
package app.model;

public enum SecurityModuleState {
    DISABLED,
    ACTIVE,
    TAMPERED,
}
