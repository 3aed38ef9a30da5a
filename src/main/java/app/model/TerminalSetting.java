/*
 * Six adjustable terminal settings covering display, tones, language and power management.
 */
package app.model;

public enum TerminalSetting {
    DISPLAY_BRIGHTNESS,
    DISPLAY_CONTRAST,
    KEYPAD_TONES,
    ALERT_TONES,
    LANGUAGE,
    POWER_MANAGEMENT_MODE
}
