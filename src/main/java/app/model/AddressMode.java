/*
 * Two constants choosing broadcast or fixed-IP addressing, with BROADCAST at ordinal 0.
 */
package app.model;

public enum AddressMode {

    BROADCAST,
    ON_FIX_IP,
}
