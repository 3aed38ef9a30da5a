/*
 * Three fallback policy constants: mandatory, allowed with fallback, or not allowed.
 */
package app.model;

public enum FallbackPolicy {
    MANDATORY,
    ALLOWED_WITH_FALLBACK,
    NOT_ALLOWED
}
