/*
 * Four software component identifiers: OS, ECR application, EFT API and EFT module.
 */
package app.model;

public enum SoftwareComponent {

    OS,
    ECR_APPLICATION,
    EFT_API,
    EFT_MODULE,
}
