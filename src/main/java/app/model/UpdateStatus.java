/*
 * Three update states: up to date, or running with or without a reboot.
 */
package app.model;

public enum UpdateStatus {

    UP_TO_DATE,
    RUNNING_NO_REBOOT,
    RUNNING_REBOOT,
}
