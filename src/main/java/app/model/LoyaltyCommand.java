/*
 * Thirteen loyalty command constants covering balance, identification, reservations, checkout,
 * basket and VAS results; CANCEL and CANCEL_RESERVATION are separate values.
 */
package app.model;

public enum LoyaltyCommand {
    CANCEL,
    BALANCE_INQUIRY,
    CLIENT_IDENTIFICATION,
    INIT_TRANSACTION,
    HOLD_COMMIT,
    RESERVATION,
    ADJUST_RESERVATION,
    CANCEL_RESERVATION,
    LOYALTY_DATA,
    START_CHECKOUT,
    FINISH_CHECKOUT,
    PROVIDE_LOYALTY_BASKET,
    PROVIDE_VAS_RESULT
}
