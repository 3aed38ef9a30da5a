/*
 * Two constants stating whether a signature is required or none is.
 */
package app.model;

public enum SignatureRequirement {
    SIGNATURE,
    NONE
}
