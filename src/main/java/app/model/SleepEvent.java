/*
 * Two sleep transition events, entering sleep and waking up, at ordinals 0 and 1.
 */
package app.model;

public enum SleepEvent {

    ENTERING_SLEEP,

    WAKING_UP,
}
