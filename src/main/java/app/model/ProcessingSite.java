/*
 * Two constants stating whether processing happens on the ECR or the EFT side.
 */
package app.model;

public enum ProcessingSite {
    ON_ECR,
    ON_EFT,
}
