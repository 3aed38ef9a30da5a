package app.config;

/**
 * Wraps the system information data of a terminal.
 *
 */
public class SystemInformation {

  private final SystemInformationData systemInformation;

  /**
   * Stored as given; a null argument is accepted.
   */
  public SystemInformation( SystemInformationData systemInformation ) {
    this.systemInformation = systemInformation;
  }
}
