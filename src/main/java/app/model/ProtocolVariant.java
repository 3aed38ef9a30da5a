package app.model;

/**
 * Four protocol variant constants: EP2, EV, VM and V3CXML, in that ordinal order.
 */
public enum ProtocolVariant {
    EP2,
    EV,
    VM,
    V3CXML,
}
