/*
 * Nine kernel constants: EMV contact, entry point, then KERNEL1 through KERNEL7 at ordinals 2 to
 * 8.
 */
package app.model;

public enum KernelType {
    EMV_CONTACT,
    ENTRY_POINT,
    KERNEL1,
    KERNEL2,
    KERNEL3,
    KERNEL4,
    KERNEL5,
    KERNEL6,
    KERNEL7,
}
