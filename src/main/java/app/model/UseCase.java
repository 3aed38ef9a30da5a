/*
 * Twelve use case constants, from retail and unattended through to Austrian and certification
 * cases.
 */
package app.model;

public enum UseCase {

    RETAIL,
    UNATTENDED,
    ADVANCED_RETAIL,
    BANKING,
    PETROL,
    DIALOG,
    REMOTE,
    GASTRO,
    HOSPITALITY,
    VALUE_ADDED_SERVICES,
    AUSTRIAN_USE_CASES,
    CERTIFICATION,
}
