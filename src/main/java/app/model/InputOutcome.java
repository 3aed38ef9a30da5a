/*
 * Four input outcome constants, separating card removal and timeout from positive or negative
 * answers.
 */
package app.model;

public enum InputOutcome {

    POSITIVE,
    NEGATIVE,
    CARD_REMOVAL,
    TIMEOUT,
}
