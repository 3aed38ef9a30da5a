/*
 * Three time-limit check results: OK, or failure because a request was late or an amount was high.
 */
package app.model;

public enum TimeLimitResult {

    OK,
    FAIL_REQUEST_TO_LATE,
    FAIL_AMOUNT_TO_HIGH,
}
