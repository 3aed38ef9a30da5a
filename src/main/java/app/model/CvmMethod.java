/*
 * Five verification method constants; PIN_SIGNATURE is its own value, separate from PIN and
 * SIGNATURE.
 */
package app.model;

public enum CvmMethod {

    PIN,
    PIN_SIGNATURE,
    SIGNATURE,
    ON_DEVICE,
    NO_CVM,
}
