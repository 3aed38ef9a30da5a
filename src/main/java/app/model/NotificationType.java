/*
 * Seven notification kinds, from feature requests to keep-alive and license changes.
 */
package app.model;

public enum NotificationType {
    FEATURE_REQUEST,
    TERMINAL_STATUS,
    SYSTEM_INFORMATION,
    APPLICATION_INFORMATION,
    HARDWARE_INFORMATION,
    KEEP_ALIVE,
    LICENSE_CHANGED
}
