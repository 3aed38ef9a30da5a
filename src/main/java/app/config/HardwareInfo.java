package app.config;

/** The hardware part of the terminal's features. It carries no field yet. */
public class HardwareInfo {
}
