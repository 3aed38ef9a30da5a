package app.config;

/** The answer of a dialog shown on the terminal's display (ShowDialog). It carries no field yet. */
public class DialogData {
}
