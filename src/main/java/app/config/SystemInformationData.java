package app.config;

/** The system information that the terminal reports (SystemInformation). It carries no field yet. */
public class SystemInformationData {
}
